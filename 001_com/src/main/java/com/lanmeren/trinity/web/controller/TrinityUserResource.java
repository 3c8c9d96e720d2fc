/*
 * Serves read-only user lookups to any ROLE_USER caller. Each handler takes one identifier from
 * the path, or a set of uids from the body. It forwards that to one TrinityUserAPI method and
 * returns the result as a 200. SQLException is declared and passed on to Spring rather than
 * handled here. No handler carries @Auditing, so only the class-level @AuditingType is present.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TrinityUserAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import java.sql.SQLException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "TrinityUser")
@RestController
@RequestMapping(path = "/trinityuser-resource", produces = {"application/json","application/xml"})
public class TrinityUserResource
{

    @Autowired
    private TrinityUserAPI userAPI;
    
    // An empty array means no field is excluded from data binding.
    @InitBinder
    public void disAllowedFields(WebDataBinder binder)
    {
        binder.setDisallowedFields(new String[] {});
    }

    // Looks up by userid; the next handler takes a useruid instead, and the two call different API
    // methods.
    @GetMapping(path= "/visit-trinityuser-by-userid/{userId}")
    public ResponseEntity<?> visitUserByUserId(@PathVariable String userId)
            throws SQLException
    {
        return ResponseEntity.ok(userAPI.getTrinityUserByUserId(userId));
    }
    
    @GetMapping(path= "/visit-trinityuser-by-useruid/{userUid}")
    public ResponseEntity<?> visitUserByUserUid(@PathVariable String userUid)
            throws SQLException
    {
        return ResponseEntity.ok(userAPI.getTrinityUserByUserUid(userUid));
    }

    // Uses POST so the uids can travel as an array in the request body. Binding into a Set drops
    // duplicates, so ["u1","u1"] is queried as one uid.
    @PostMapping(path= "/visit-trinityusers-by-useruids")
    public ResponseEntity<?> visitUsersByUserUids(@RequestBody Set<String> userUids)
            throws SQLException
    {
        return ResponseEntity.ok(userAPI.getTrinityUsersByUids(userUids));
    }
    
    // This handler and visitUsersNotInRole take the same roleUid path segment but call different
    // API methods.
    @GetMapping(path= "/visit-trinityusers-by-roleuid/{roleUid}")
    public ResponseEntity<?> visitUsersByRoleUid(@PathVariable String roleUid)
            throws SQLException
    {
        return ResponseEntity.ok(userAPI.getTrinityUsersByRoleUid(roleUid));
    }
    
    @GetMapping(path= "/visit-trinityusers-not-in-role/{roleUid}")
    public ResponseEntity<?> visitUsersNotInRole(@PathVariable String roleUid)
            throws SQLException
    {
        return ResponseEntity.ok(userAPI.getTrinityUsersNotInRole(roleUid));
    }
    
    @GetMapping(path= "/visit-trinityusers-by-groupuid/{groupUid}")
    public ResponseEntity<?> visitUsersByGroupUid(@PathVariable String groupUid)
            throws SQLException
    {
        return ResponseEntity.ok(userAPI.getTrinityUsersByGroupUid(groupUid));
    }
    
    @GetMapping(path= "/visit-trinityusers-not-in-group/{groupUid}")
    public ResponseEntity<?> visitUsersNotInGroup(@PathVariable String groupUid)
            throws SQLException
    {
        return ResponseEntity.ok(userAPI.getTrinityUsersNotInGroup(groupUid));
    }
    
    // Takes no filter and returns whatever getAllTrinityUsers yields in a single response.
    @GetMapping(path= "/visit-all-trinityusers")
    public ResponseEntity<?> visitAllUsers()
            throws SQLException
    {
        return ResponseEntity.ok(userAPI.getAllTrinityUsers());
    }

}
