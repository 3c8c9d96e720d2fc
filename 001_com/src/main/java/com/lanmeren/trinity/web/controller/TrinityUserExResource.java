/*
 * Lets callers create and remove users, but only when the property trinity.enable-create-user is
 * "true"; otherwise, including when it is unset, this controller is not registered and none of its
 * paths are mapped. Creation accepts either a JSON/XML body or a URL-encoded form on the same
 * path. The form variant copies its fields into the same DTO the body variant receives. Both
 * overloads pass the bound User's userid along with the DTO to TrinityUserAPI.createTrinityUser.
 * Each handler is marked for HIGH-level auditing.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.ac.ACException;
import com.lanmeren.trinity.lib.api.TrinityUserAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.TrinityUserDTO;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "User")
@RestController
@ConditionalOnProperty(value = "trinity.enable-create-user", havingValue = "true", matchIfMissing = false)
@RequestMapping(path = "/trinityuserex-resource", produces = {"application/json","application/xml"})
public class TrinityUserExResource
{

    @Autowired
    private TrinityUserAPI userAPI;
    
    // An empty array excludes no field from data binding for this controller's handlers.
    @InitBinder
    public void disAllowedFields(WebDataBinder binder)
    {
        binder.setDisallowedFields(new String[] {});
    }

    // Chosen when the request Content-Type is JSON or XML. The DTO is read from the body, while
    // the User parameter is resolved separately and only its userid is used.
    @Auditing(action = Action.Add, level = Level.HIGH,
            parameterUid = "${p1.useruid}", parameterDescription = "${p1.username}")
    @PostMapping(path= "/create-trinityuser", consumes = {"application/json","application/xml"})
    public ResponseEntity<?> createUser(@RequestBody TrinityUserDTO userDto, User user)
            throws ACException, SQLException, IllegalArgumentException
    {
        // The caller's userid goes first, ahead of the DTO that describes the new user.
        return ResponseEntity.ok(userAPI.createTrinityUser(user.getUserid(), userDto));
    }

    // Chosen for form posts to the same path; consumes is what separates the two createUser
    // overloads, so they can share one URL.
    @Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "${p1.getFirst('username')}")
    @PostMapping(path= "/create-trinityuser", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> createUser(@RequestParam MultiValueMap<String, String> formParams, User user)
            throws ACException, SQLException, IllegalArgumentException
    {
        // The form is converted first, so both overloads hand createTrinityUser the same DTO
        // shape.
        TrinityUserDTO userDto = convertParamToTrinityUserDTO(formParams);
        return ResponseEntity.ok(userAPI.createTrinityUser(user.getUserid(), userDto));
    }
    
    // userUid is the last path segment, so /remove-trinityuser/u1 removes the user whose uid is
    // u1.
    @Auditing(action = Action.Delete, level = Level.HIGH,
            parameterUid = "${p1}", parameterDescription = "#{getTrinityUserName('${q1}')}", quickEvaluate = true)
    @GetMapping(path= "/remove-trinityuser/{userUid}")
    public ResponseEntity<?> removeUser(@PathVariable String userUid) throws SQLException
    {
        return ResponseEntity.ok(userAPI.removeTrinityUser(userUid));
    }

    // Copies eleven form fields by name into the DTO's public fields. getFirst takes only the
    // first value of a repeated key, so username=u1&username=u2 yields u1. A key missing from the
    // form sets its field to null.
    private TrinityUserDTO convertParamToTrinityUserDTO(MultiValueMap<String, String> formParams) 
    {
        TrinityUserDTO userDto = new TrinityUserDTO();
        userDto.activate = formParams.getFirst("activate");
        userDto.defaultlang = formParams.getFirst("defaultlang");
        userDto.description = formParams.getFirst("description");
        userDto.email = formParams.getFirst("email");
        userDto.localaccount = formParams.getFirst("localaccount");
        userDto.mobile = formParams.getFirst("mobile");
        userDto.onlyforexecution = formParams.getFirst("onlyforexecution");
        userDto.password = formParams.getFirst("password");
        userDto.ssoid = formParams.getFirst("ssoid");
        userDto.userid = formParams.getFirst("userid");
        userDto.username = formParams.getFirst("username");
        return userDto;
    }

}
