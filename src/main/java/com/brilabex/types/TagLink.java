/*
 * Represents one tag as a vocabulary name paired with a term. Tags compare without regard to case
 * and are written as "vocabulary:term" text or as a two-entry value collection with keys
 * vocabulary and vocabularyTerm.
 */
package com.brilabex.types;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

public class TagLink {
	
	public String vocabulary;
	public String vocabularyTerm;
	
	public TagLink(){}
	
	public TagLink(String vocabulary, String term){
		this.vocabulary = vocabulary;
		this.vocabularyTerm = term;
	}
	
	/**
	 * Two tags are equal when their vocabularies match ignoring case and their terms match
	 * ignoring case, with null matching only null; a null or non-TagLink argument is unequal.
	 */
	public boolean equals(Object object){
		if(object == null){
			return false;
		}else if(!(object instanceof TagLink)){
			return false;
		}
		
		TagLink tag = (TagLink)object;
		if(tag.vocabulary == null){
			if(this.vocabulary == null){
				if(tag.vocabularyTerm == null){
					if(this.vocabularyTerm == null){
						return true;
					}else{
						return false;
					}
				}else{
					return(tag.vocabularyTerm.equalsIgnoreCase(this.vocabularyTerm));
				}
			}else{
				return false;
			}
		}
		
		if(this.vocabulary != null){
			if(!tag.vocabulary.equalsIgnoreCase(this.vocabulary)){
				return false;
			}
			
			if(tag.vocabularyTerm == null){
				if(this.vocabularyTerm == null){
					return true;
				}else{
					return false;
				}
			}else{
				return(tag.vocabularyTerm.equalsIgnoreCase(this.vocabularyTerm));
			}
		}else{
			return false;
		}

	}
	
	public boolean equals(String vocabularyName, String vocabularyTermName){
		return this.equals(new TagLink(vocabularyName, vocabularyTermName));
	}
	
	public ValueCollection toValueCollection(){
		ValueCollection values = new ValueCollection();
		
		values.put("vocabulary", new StringPrimitive(vocabulary));
		values.put("vocabularyTerm", new StringPrimitive(vocabularyTerm));
		
		return values;
	}
	
	public String toString(){
		// Produces the form fromString reads back, e.g. vocabulary "Site" with term "Plant1" gives
		// "Site:Plant1".
		StringBuilder sbTag = new StringBuilder(vocabulary);
		sbTag.append(":");
		sbTag.append(vocabularyTerm);
		
		return sbTag.toString();
	}
	
	public static TagLink fromString(String tag) throws Exception{
		// A limit of 2 splits at the first colon only, so "Site: Plant:A" yields vocabulary "Site"
		// and term "Plant:A" after trimming; text with no colon throws.
		String[] sParts = tag.split(":", 2);
		if(sParts.length == 1){
			if(tag.contains(":")){
				return new TagLink(sParts[0].trim(),"???");
			}else{
				throw new Exception("Invalid Tag Link");
			}
		}
		return new TagLink(sParts[0].trim(),sParts[1].trim());
	}

}
