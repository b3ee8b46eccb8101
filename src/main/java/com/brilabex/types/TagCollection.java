package com.brilabex.types;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.common.utils.StringUtilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An ordered list of tags. Duplicates are kept out only by the add and merge methods below, not by
 * the list itself.
 */
public class TagCollection extends ArrayList<TagLink>{

	/**
	 * Parses the ';'-joined form written by toString, e.g. "Colors:Red; Sizes:Large" gives two
	 * tags with trimmed parts. An empty piece such as the middle of "a:b;;c:d" makes
	 * TagLink.fromString throw.
	 */
	public static TagCollection fromString(String serializedTags) throws Exception {
		TagCollection tags = new TagCollection();
		
		if(StringUtilities.isNonEmpty(serializedTags)){
			String[] sTags = serializedTags.split(";");
			for(String sTag : sTags){
				tags.add(TagLink.fromString(sTag.trim()));
			
			}
		}
		return tags;
	}
	
	public boolean contains(TagLink tagLink){
		return (indexOf(tagLink)>=0);
	}
	
	/**
	 * Matches by TagLink.equals, so vocabulary and term compare case-insensitively. Returns the
	 * first equal position, or -1.
	 */
	public int indexOf(TagLink tagLink){
		for(int tagNo = 0; tagNo < size(); tagNo++){
			TagLink tag = get(tagNo);
			if(tag.equals(tagLink)){
				return tagNo;
			}
		}
		return -1;
	}
	
	public Boolean ContainsTerm(String vocabularyName, String vocabularyTerm) {
		return contains(new TagLink(vocabularyName,vocabularyTerm));
	}
	
	/**
	 * Vocabulary is compared case-sensitively here, unlike GetTerms. Only the first matching tag's
	 * term is returned, or null if none matches.
	 */
	public String GetTerm(String vocabularyName) {
		for(TagLink tag : this){
			if(tag.vocabulary.equals(vocabularyName)){
				return tag.vocabularyTerm;
			}
		}
		return null;
	}
	
	public ScriptFriendlyArrayList<String> GetTerms(String vocabularyName) {
		ScriptFriendlyArrayList<String> terms = new ScriptFriendlyArrayList<String>();
		for(TagLink tag : this){
			if(tag.vocabulary.equalsIgnoreCase(vocabularyName)){
				terms.add(tag.vocabularyTerm);
			}
		}
		return terms;
	}
	

	/**
	 * Because contains also sees tags added earlier in this loop, a tag repeated in the incoming
	 * collection is added once.
	 */
	public void MergeTags(TagCollection tags){
		for (TagLink tag : tags)
		{
			if (!contains(tag))
			{
				add(tag);
			}
		}
	}
	
	/**
	 * Adds a Tag to a Tags collection. If the vocabulary / vocabularyTerm combination already exists, do nothing.
	 * @param vocabulary
	 * @param vocabularyTerm
	 */
	public void AddTag(String vocabulary, String vocabularyTerm) {
		if(this.ContainsTerm(vocabulary, vocabularyTerm))
		{
			return;
		}
		this.add(new TagLink(vocabulary, vocabularyTerm));
	}

	/**
	 * Adds a Tag from a JSON object holding vocabulary and vocabularyTerm.
	 * @param tagLink
	 * @throws Exception
	 */
	public void AddTag(JSONObject tagLink)
			throws Exception {
		// Either key missing makes this a no-op rather than an error.
		if (tagLink.has("vocabulary") && tagLink.has("vocabularyTerm"))
		{
			String vocabulary = tagLink.getString("vocabulary");
			String vocabularyTerm = tagLink.getString("vocabularyTerm");
			this.AddTag(vocabulary,vocabularyTerm);
		}
	}
	/**
	 * Remove a specific Tag
	 * 
	 * @param tag
	 *            tag to remove
	 */
	public void removeTag(TagLink tag) {
		// Only the first equal tag is removed; duplicates added through add or fromJSON stay.
		int index = indexOf(tag);
		if (index >= 0) {
			this.remove(index);
		}
	}

	public void RemoveTag(String vocabulary, String vocabularyTerm){
		int index = indexOf(new TagLink(vocabulary,vocabularyTerm));
		if (index >= 0) {
			this.remove(index);
		}
		return;
	}
	/**
	 * Removes a Tag given as a JSON object holding vocabulary and vocabularyTerm.
	 * @param tagLink
	 * @throws Exception
	 */
	public void RemoveTag(JSONObject tagLink)
			throws Exception {
		if (tagLink.has("vocabulary") && tagLink.has("vocabularyTerm"))
		{
			String vocabulary = tagLink.getString("vocabulary");
			String vocabularyTerm = tagLink.getString("vocabularyTerm");
			this.RemoveTag(vocabulary,vocabularyTerm);
		}
	}

	/**
	 * Add a new tag to the TagsCollection
	 * 
	 * @param newTag
	 *            TagLink to add
	 */
	public void addTag(TagLink newTag) {
		if(!contains(newTag)){
			add(newTag);
		}
	}
	
	/**
	 * Merge Tags into the TagsCollection
	 * 
	 * @param newTags
	 *            the tags
	 */
	public void addTags(TagCollection newTags) {
		for(TagLink newTag : newTags){
			if(!contains(newTag)){
				add(newTag);
			}
		}
	}

	/**
	 * Get the number of tags in this collection
	 * @return number of tags
	 */
	public int getLength() {
		return size();
	}
	
	
	public String toString(){
		StringBuilder sbTags = new StringBuilder();
		boolean bFirst = true;
		
		for(TagLink tag : this){
			if(!bFirst){
				sbTags.append(";");
			}else{
				bFirst = false;
			}
			sbTags.append(tag.toString());
		}
		
		return sbTags.toString();
	}
	
	/**
	 * Every tag in tagsToCompare needs a tag here with the same vocabulary and either the same
	 * term or "*", all case-insensitive. The wildcard counts only on this side: {Colors:*} matches
	 * {colors:Blue}, not the reverse. Null or empty input matches anything.
	 */
	public boolean matches(TagCollection tagsToCompare) {

		if (tagsToCompare == null)
			return true;
		if (tagsToCompare.size() == 0)
			return true;

		for (TagLink tag : tagsToCompare) {
			boolean bFoundMatch = false;
			for (TagLink itemTag : this) {
				if (itemTag.vocabulary.equalsIgnoreCase(tag.vocabulary)) {
					if (itemTag.vocabularyTerm.equalsIgnoreCase(tag.vocabularyTerm) 
							|| itemTag.vocabularyTerm.equals("*")) {
						bFoundMatch = true;
						break;
					}
				}
			}
			if (bFoundMatch == false)
				return false;
		}

		return true;

	}
	
	/**
	 * Never positive: 0 when matches holds, -1 otherwise.
	 */
	public int compareTo(TagCollection tags) {
		if (matches(tags)) return 0;
		return -1;
	}
	
	public TagCollection clone() {
		// Returns a new list; the TagLink objects themselves are shared
		return (TagCollection) super.clone(); 
	}
	
	/**
	 * Direction matters: t1 = {A:x, B:y} with t2 = {A:x} gives true, while swapping them gives
	 * false.
	 */
	public static boolean areEquivalent(TagCollection t1, TagCollection t2) {

		if (t1 == null) {
			if (t2 == null) return true;
			return false;
		}
		
		if (t2 == null) 
			return false;

		return t1.matches(t2);
	}
	
	
	public static TagCollection fromXML(Element element) throws Exception {
		// DOM returns an empty string for a missing attribute, so an element without "tags" parses
		// the same as one with an empty value.
		return TagCollection.fromString(element.getAttribute("tags"));
	}

	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);
		element.setAttribute("tags", this.toString());
		return element;
	}
	
	/**
	 * Unlike fromString, parts are not trimmed. As in fromString, duplicates are not filtered. A
	 * row missing either key throws.
	 */
	public static TagCollection fromJSON(JSONArray jsonArray) throws Exception {
		TagCollection tags = new TagCollection();

		if (jsonArray == null)
			return tags;

		int nRows = jsonArray.length();
		for (int rowNo = 0; rowNo < nRows; rowNo++) {
			JSONObject jsonRow = jsonArray.getJSONObject(rowNo);
			TagLink tag = new TagLink();
			tag.vocabulary = jsonRow.getString("vocabulary");
			tag.vocabularyTerm = jsonRow.getString("vocabularyTerm");
			tags.add(tag);
		}

		return tags;
	}
	
	public JSONArray toJSON() throws Exception {
		JSONArray jsonArray = JSONUtilities.createJSONArray();
		for (TagLink tagLink : this) {
			JSONObject jsonTag = JSONUtilities.createJSON();
			jsonTag.put("vocabulary", tagLink.vocabulary);
			jsonTag.put("vocabularyTerm", tagLink.vocabularyTerm);
			jsonArray.put(jsonTag);
		}
		
		return jsonArray;
	}
}
