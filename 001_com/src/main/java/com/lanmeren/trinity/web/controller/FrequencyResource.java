/*
 * Exposes frequency and frequency-category management over HTTP, reading and writing JSON or XML,
 * and hands every operation to the injected FrequencyAPI, whose SQLException propagates out of
 * each handler unchanged. Create, move and copy of a frequency each choose between two
 * FrequencyAPI overloads, depending on whether a usable category uid came in the path. Category
 * create and edit each exist twice on the same path: one takes a JSON/XML body and the other takes
 * a form-encoded body, which is first turned into a FrequencyCategoryDTO. Write operations carry
 * @Auditing descriptions built from the request parameters, while reads return FrequencyAPI
 * results as they are.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.FrequencyAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.FrequencyCategoryDTO;
import com.lanmeren.trinity.web.model.FrequencyDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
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
@AuditingType(targetType="Frequency")
@RestController
@RequestMapping(path="/frequency-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class FrequencyResource {

    // Sole collaborator, injected by Spring and shared by all requests; the controller keeps no
    // other state.
    @Autowired
    private FrequencyAPI freqAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}
    
    // In the audit placeholders p1, p2 follow the parameter order of the method, so here p2 is
    // freqDto and its frequencyuid and frequencyname are logged; reordering the parameters would
    // change what is audited.
    @Auditing(action = Action.Add, level = Level.HIGH,
    parameterUid = "${p2.frequencyuid}",
    parameterDescription = "${p2.frequencyname}")
    @PostMapping(path="/create-frequency/{categoryUid}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> createFrequency(@PathVariable(required = false) String categoryUid, @RequestBody FrequencyDTO freqDto) throws SQLException{
    	// A null, blank or literal "null" category (checked after trimming, so " null " counts)
    	// selects the one-argument createFrequency overload. Any other value is passed through as
    	// the category uid.
    	if(null==categoryUid || categoryUid.trim().equals("") || categoryUid.trim().equals("null")){
    		return ResponseEntity.ok(freqAPI.createFrequency(freqDto));
    	}
        return ResponseEntity.ok(freqAPI.createFrequency(categoryUid, freqDto));
    }
    
    @Auditing(action = Action.Edit, level = Level.HIGH,
    parameterUid = "${p1}",
    parameterDescription = "${p2.frequencyname}")
    @PostMapping(path="/edit-frequency/{frequencyUid}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> editFrequency(@PathVariable String frequencyUid, @RequestBody FrequencyDTO freqDto) throws SQLException{
        // Encode.forHtml escapes the String returned by editFrequency before it is sent, so a
        // result such as "<b>" goes out as "&lt;b&gt;". Create, remove and copy return their
        // results without this encoding.
        return ResponseEntity.ok(Encode.forHtml(freqAPI.editFrequency(frequencyUid,freqDto)));
    }

    @Auditing(action = Action.Delete, level = Level.HIGH,
    parameterUid = "${p1}",
    parameterDescription = "#{getFrequencyName('${q1}')}",
    quickEvaluate = true)
    @GetMapping(path="/remove-frequency/{frequencyUid}")
    public ResponseEntity<?> removeFrequency(@PathVariable String frequencyUid) throws SQLException{
        // The removal runs on an HTTP GET, and whatever removeFrequency returns becomes the
        // response body.
        return ResponseEntity.ok(freqAPI.removeFrequency(frequencyUid));
    }
    
    @Auditing(action = Action.Move, level = Level.HIGH,
    parameterUid = "${p2}",
    parameterDescription = "[#{getFrequencyName('${p2}')}] Move to [#{getFrequencyCategoryName('${p1}')}]")
    @GetMapping(path="/move-frequency/{categoryUid}/{frequencyUid}")
    public ResponseEntity<?> moveFrequency(@PathVariable("categoryUid") String categoryUid, @PathVariable("frequencyUid")  String frequencyUid) throws SQLException{
    	// Same blank-or-"null" test as in createFrequency; a missing category calls the
    	// single-argument moveFrequency. Both branches HTML-encode the returned String.
    	if(null==categoryUid || categoryUid.trim().equals("") || categoryUid.trim().equals("null")){
    		return ResponseEntity.ok(Encode.forHtml(freqAPI.moveFrequency(frequencyUid)));
    	}
    	return ResponseEntity.ok(Encode.forHtml(freqAPI.moveFrequency(categoryUid,frequencyUid)));
    }
    
    @Auditing(action = Action.Duplicate, level = Level.HIGH,
    		parameterUid = "${p3.frequencyuid}",
            parameterDescription = "[#{getFrequencyName('${p2}')}] Copy to [#{getFrequencyCategoryName('${p1}')}.${p3.frequencyname}]")
    @PostMapping(path="/copy-frequency/{categoryUid}/{frequencyUid}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> copyFrequency(@PathVariable("categoryUid") String categoryUid, @PathVariable("frequencyUid") String frequencyUid, @RequestBody FrequencyDTO freqDto) throws SQLException{
    	// With no usable category the copy goes through copyFrequency(frequencyUid, freqDto);
    	// otherwise the target category uid is passed as the first argument.
    	if(null==categoryUid || categoryUid.trim().equals("") || categoryUid.trim().equals("null")){
    		return ResponseEntity.ok(freqAPI.copyFrequency(frequencyUid, freqDto));
    	}
        return ResponseEntity.ok(freqAPI.copyFrequency(categoryUid,frequencyUid, freqDto));
    }
    
    // The read handlers below have no @Auditing and wrap the FrequencyAPI result in a 200 response
    // without changing it.
    @GetMapping(path="/visit-frequency-by-frequencyuid/{frequencyUid}")
    public ResponseEntity<?> visitFrequencyByFrequencyUid(@PathVariable String frequencyUid) throws SQLException{
        return ResponseEntity.ok(freqAPI.getFrequencyByFrequencyUid(frequencyUid));
    }

    @GetMapping(path="/visit-frequency-by-frequencyname/{frequencyName}")
    public ResponseEntity<?> visitFrequencyByFrequencyName( @PathVariable String frequencyName) throws SQLException{
        return ResponseEntity.ok(freqAPI.getFrequencyByFrequencyName(frequencyName));
    }
    
    // Lists the frequencies filed under one category. visitFrequenciesWithoutCategory below covers
    // those that have none.
    @GetMapping(path="/visit-frequencies-by-categoryuid/{categoryUid}")
    public ResponseEntity<?> visitFrequenciesByCategoryUid( @PathVariable String categoryUid) throws SQLException{
        return ResponseEntity.ok(freqAPI.getFrequenciesByCategoryUid(categoryUid));
    }
    
    @GetMapping(path="/visit-frequencies-without-category")
    public ResponseEntity<?> visitFrequenciesWithoutCategory() throws SQLException{
        return ResponseEntity.ok(freqAPI.getFrequenciesWithoutCategory());
    }
    
    @GetMapping(path="/visit-all-frequencies")
    public ResponseEntity<?> visitAllFrequencies() throws SQLException{
        return ResponseEntity.ok(freqAPI.getAllFrequencies());
    }
    
    // The JSON/XML variant of create-category. Spring picks between this method and the form
    // variant below by the request Content-Type, because both map the same path.
    @Auditing(targetType = "FrequencyCategory",action = Action.Add, level = Level.HIGH,
            parameterUid = "${p1.freqcategoryuid}",
            parameterDescription = "${p1.freqcategoryname}")
    @PostMapping(path="/create-category", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> createCategory(@RequestBody FrequencyCategoryDTO categoryDto) throws SQLException{
        return ResponseEntity.ok(freqAPI.createCategory(categoryDto));
    }

    // This form variant has no parameterUid, and ${p1} refers to the whole form map, so the audit
    // description is built from all submitted fields.
    @Auditing(targetType = "FrequencyCategory",action = Action.Add, level = Level.HIGH,
            parameterDescription = "${p1}")
    @PostMapping(path="/create-category", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> createCategory(@RequestParam MultiValueMap<String,String> formParams) throws SQLException{
    	// Only the fields copied in convertParamToFrequencyCategoryDTO reach FrequencyAPI; any
    	// other form field is ignored.
    	FrequencyCategoryDTO categoryDto = convertParamToFrequencyCategoryDTO(formParams);
        return ResponseEntity.ok(freqAPI.createCategory(categoryDto));
    }
    
    @Auditing(targetType = "FrequencyCategory", action = Action.Edit, level = Level.HIGH,
    parameterUid = "${p1}",
    parameterDescription = "${p2.freqcategoryname}")
    @PostMapping(path="/edit-category/{categoryUid}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> editCategory(@PathVariable String categoryUid, @RequestBody FrequencyCategoryDTO categoryDto) throws SQLException{
        // The edit result is HTML-encoded here and in the form variant below, matching the
        // frequency edit.
        return ResponseEntity.ok(Encode.forHtml(freqAPI.editCategory(categoryUid, categoryDto)));
    }

    @Auditing(targetType = "FrequencyCategory", action = Action.Edit, level = Level.HIGH,
            parameterUid = "${p1}",
            parameterDescription = "${p2}")
    @PostMapping(path="/edit-category/{categoryUid}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> editCategory(@PathVariable String categoryUid, @RequestParam MultiValueMap<String, String> formParams) throws SQLException{
		FrequencyCategoryDTO categoryDto = convertParamToFrequencyCategoryDTO(formParams);
		return ResponseEntity.ok(Encode.forHtml(freqAPI.editCategory(categoryUid, categoryDto)));
    }

    // Category removal also runs on GET. It uses the same quickEvaluate audit form as frequency
    // removal, with the category name lookup.
    @Auditing(targetType = "FrequencyCategory", action = Action.Delete, level = Level.HIGH,
    parameterUid = "${p1}",
    parameterDescription = "#{getFrequencyCategoryName('${q1}')}",
    quickEvaluate = true)
    @GetMapping(path="/remove-category/{categoryUid}")
    public ResponseEntity<?> removeCategory( @PathVariable String categoryUid) throws SQLException{
        return ResponseEntity.ok(freqAPI.removeCategory(categoryUid));
    }
    
    @GetMapping(path="/visit-category-by-categoryuid/{categoryUid}")
    public ResponseEntity<?> visitCategoryByCategoryUid(@PathVariable String categoryUid) throws SQLException{
        return ResponseEntity.ok(freqAPI.getCategoryByCategoryUid(categoryUid));
    }
    
    @GetMapping(path="/visit-all-categories")
    public ResponseEntity<?> visitAllCategories() throws SQLException{
        return ResponseEntity.ok(freqAPI.getAllCategories());
    }

	// Builds a new DTO from two form keys only. getFirst returns the first value of a repeated
	// key, so freqcategoryname=a&freqcategoryname=b yields "a". A missing key yields null, and
	// every other DTO field keeps its default.
	private FrequencyCategoryDTO convertParamToFrequencyCategoryDTO(MultiValueMap<String, String> formParams) {
		FrequencyCategoryDTO categoryDto = new FrequencyCategoryDTO();
        categoryDto.freqcategoryname = formParams.getFirst("freqcategoryname");
        categoryDto.description = formParams.getFirst("description");
		return categoryDto;
	}
}
