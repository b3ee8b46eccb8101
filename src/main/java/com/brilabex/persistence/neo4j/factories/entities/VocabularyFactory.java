/*
 * Persists a Vocabulary node and keeps its term nodes in step with an imported term set. toStorage
 * writes the root fields and the dynamic flag, then reconciles the imported terms with the stored
 * terms by name through VocabularyUtilities. Static helpers read, write and delete single
 * VocabularyTerm nodes, each holding a name, a description and the parent id. deleteFromStorage
 * purges the terms and detaches the vocabulary from entities before removing its name, model tags
 * and node.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.neo4j.utils.VocabularyUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.vocabularies.VocabularyTermCollection;

import org.neo4j.graphdb.Node;

public class VocabularyFactory extends RootEntityFactory<Vocabulary> {

	/**
	 * Relationship type given to createEntityNode when toStorage has to create a node; it is set
	 * once by the constructor.
	 */
	RelationshipTypes.BrilabexRelationshipTypes _tagType = null;
	
	
	public VocabularyFactory(RelationshipTypes.BrilabexRelationshipTypes tagType) {
		this._tagType = tagType;
	}

	@Override
	public Vocabulary fromStorage(String id) throws Exception {
		Vocabulary vocabulary = new Vocabulary();
		Node node = NodeUtilities.getNodeFromID(id);

		vocabulary.setID(id);
		
		readRootEntityFromNeo(node, vocabulary);

		// "isDynamic" is read with no default and cast to Boolean, so a node without it throws.
		vocabulary.setDynamic((Boolean)node.getProperty("isDynamic"));

		readPermissionsFromNeo(node, vocabulary);
	
		return vocabulary;

	}

	@Override
	public String toStorage(Vocabulary entity) throws Exception {

		Node node = NodeUtilities.getNodeFromID(entity.getID());
		
		if(node == null) {
			node = this.createEntityNode(entity, this._tagType);
		}
		
		writeRootEntityToNeo(node, entity);
		
		node.setProperty("isDynamic", entity.isDynamic());

		VocabularyTermCollection importedTerms = entity.getImportedTerms();

		// A null or empty imported set skips reconciliation entirely, leaving all stored terms
		// untouched.
		if(importedTerms != null && importedTerms.size() > 0) {
			//
			// Make a comparison of the existing vocabulary versus the imported imported set. The goal
			// here is to preserve any existing id's for the imported values and not to lose any
			// dynamically added terms
			VocabularyTermCollection allTerms = VocabularyUtilities.getAllTerms(entity);

			//
			// First, delete any imported terms if they don't appear in the new data
			//
			for(VocabularyTerm term : allTerms.values()) {
				// Terms are matched by name. On a match, the stored id is copied onto the imported
				// term so the later update hits the existing node; for example, a stored "red"
				// with id X makes the imported "red" carry id X.
				VocabularyTerm newTerm = importedTerms.get(term.getName());

				if(newTerm != null) {
					newTerm.setID(term.getID());
				} else {
					//
					// Remove the entire vocabulary term since it is no longer being imported
					//
					if(!entity.isDynamic()){
						VocabularyUtilities.deleteVocabularyTerm(entity, term);
					}
				}
			}

			//
			// Add new terms and update the ones that already exist in the vocabulary
			//
			for(VocabularyTerm term : importedTerms.values()) {
				// allTerms is the snapshot taken before deletions, and deleted names are never in
				// importedTerms, so every name found here is an update and every other name is an
				// add.
				VocabularyTerm existingTerm = allTerms.get(term.getName());

				if(existingTerm != null) {
					VocabularyUtilities.updateVocabularyTerm(entity, term);
				} else {
					VocabularyUtilities.addVocabularyTerm(entity, term);
				}
			}
		}
		
		return entity.getID();
	}

	@Override
	public void deleteFromStorage(Vocabulary entity) throws Exception {
		// Terms and entity references are removed before the vocabulary's own node is deleted.
		VocabularyUtilities.purgeTerms(entity);

		VocabularyUtilities.removeVocabularyFromEntities(entity);

		Node entityNode = NodeUtilities.getNodeFromID(entity.getID());

		deleteNameFromNeo(entityNode, entity);

		deleteModelTagsFromNeo(entityNode, entity);

		deleteNode(entityNode);
	}


	public static VocabularyTerm readVocabularyTermFromStorage(String id)
	{
		VocabularyTerm vocabularyTerm = new VocabularyTerm();
		Node node = NodeUtilities.getNodeFromID(id);

		vocabularyTerm.setID(id);
		vocabularyTerm.setName((String)node.getProperty("name"));
		// A term without a stored description takes its name as the description.
		vocabularyTerm.setDescription((String)node.getProperty("description", vocabularyTerm.getName()));

		return vocabularyTerm;
	}

	public static String writeVocabularyTermToStorage(VocabularyTerm entity, String parentId)
	{
		Node node = NodeUtilities.getNodeFromID(entity.getID());

		if(node == null)
		{
			// A new term node is created directly, tagged VocabularyTerm, and its id is written
			// back to the entity before the properties are set.
			node = neo.createNode();
			writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.VocabularyTerm);
			entity.setID(NodeUtilities.getIDFromNode(node));
		}

		node.setProperty("name", entity.getName());
		node.setProperty("description", entity.getDescription());
		// The parent id is stored under both "parentId" and "containerID".
		node.setProperty("parentId", parentId);
		node.setProperty("containerID", parentId);
		
		return entity.getID();
	}

	public static void deleteVocabularyTermFromStorage(VocabularyTerm entity) throws Exception
	{
		Node entityNode = NodeUtilities.getNodeFromID(entity.getID());
		entityNode.delete();
	}
}
