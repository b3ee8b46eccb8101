/*
 * Holds an ordered list of entity references, each identified by its name together with its
 * relationship type, and converts the list to and from an InfoTable, XML and JSON. addMember keeps
 * at most one entry per name and type by removing any match before appending. Every parser here
 * builds its result through addMember, so duplicates in the input collapse to one entry.
 */
package com.brilabex.entities.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EntityReferenceCollection extends ArrayList<EntityReference> {

	/**
	 * Matches on both name and type, so the same name with a different type counts as a different
	 * member.
	 */
	public boolean containsMember(String name, RelationshipTypes.BrilabexRelationshipTypes type) {
		for (EntityReference entityReference : this) {
			if (entityReference.getName().equals(name) && (entityReference.getType() == type)) {
				return true;
			}
		}

		return false;
	}

	public boolean containsMember(EntityReference entity) {
		return containsMember(entity.getName(), entity.getType());
	}

	/**
	 * Removing first makes a re-add move the member to the end: adding A, then B, then A again
	 * with the same type leaves the list as B, A.
	 */
	public void addMember(EntityReference entity) {
		removeMember(entity);
		this.add(entity);
	}

	public void addMember(RootEntity entity) {
		addMember(new EntityReference(entity));
	}

	public void addMembers(EntityReferenceCollection members) {
		for (EntityReference reference : members) {
			this.addMember(reference);
		}
	}

	/**
	 * Stops after the first match, which relies on addMember having kept at most one entry per
	 * name and type.
	 */
	public void removeMember(EntityReference entity) {
		for (int i = 0; i < this.size(); i++) {
			EntityReference entityReference = this.get(i);
			if (entityReference.getName().equals(entity.getName()) && (entityReference.getType() == entity.getType())) {
				this.remove(i);
				break;
			}
		}
	}

	public void removeMember(RootEntity entity) {
		removeMember(new EntityReference(entity));
	}

	public void removeMembers(EntityReferenceCollection members) {
		for (EntityReference member : members) {
			this.removeMember(member);
		}
	}

	public InfoTable toInfoTable() {
		InfoTable dt;

		try {
			// If the data shape cannot be used, falls back to a plain InfoTable so the method
			// still returns the rows instead of failing.
			dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityReference");
		} catch (Exception eCreate) {
			dt = new InfoTable();
		}

		for (EntityReference item : this) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(item.getName()));
			values.put("type", new StringPrimitive(item.getType().name()));
			dt.addRow(values);
		}

		SortCollection sorters = new SortCollection();
		sorters.addSort(new GenericSorter("name", true, false));
		// Rows are sorted by the name column after loading, so the table order need not match the
		// list order.
		dt.sortRows(sorters);

		return dt;
	}

	public static EntityReferenceCollection fromXML(Element element) throws Exception {
		EntityReferenceCollection principals = new EntityReferenceCollection();

		// getElementsByTagName matches Member elements at any depth below element, in document
		// order, not only its direct children.
		NodeList nlMembers = element.getElementsByTagName(RelationshipTypes.BrilabexRelationshipTypes.Member.name());
		for (int j = 0; j < nlMembers.getLength(); j++) {
			Element eMember = (Element) nlMembers.item(j);
			EntityReference principal = EntityReference.fromXML(eMember);
			principals.addMember(principal);
		}

		return principals;
	}

	public static EntityReferenceCollection fromXMLWithDefault(Element element,
			RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
		EntityReferenceCollection principals = new EntityReferenceCollection();

		NodeList nlMembers = element.getElementsByTagName(RelationshipTypes.BrilabexRelationshipTypes.Member.name());
		for (int j = 0; j < nlMembers.getLength(); j++) {
			Element eMember = (Element) nlMembers.item(j);
			// A member that fails to parse is skipped silently, so the result may hold fewer
			// entries than there were Member elements.
			try {
				EntityReference principal = EntityReference.fromXMLWithDefault(eMember, type);
				principals.addMember(principal);
			} catch (Exception e) {

			}
		}

		return principals;
	}

	public Element toXML(Document doc, String name) throws Exception {
		// Produces an element named by the caller that wraps a single Members element, with one
		// Member element per entry in list order.
		Element eRoot = doc.createElement(name);
		Element eMembers = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.Members.name());

		for (EntityReference principal : this) {
			Element eMember = principal.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Member.name());
			eMembers.appendChild(eMember);
		}

		eRoot.appendChild(eMembers);

		return eRoot;
	}

	public JSONArray toJSON() throws Exception {
		JSONArray jsonMembers = JSONUtilities.createJSONArray();

		for (EntityReference principal : this) {
			JSONObject jsonMember = principal.toJSON();
			jsonMembers.put(jsonMember);
		}

		return jsonMembers;
	}

	public static EntityReferenceCollection fromJSON(JSONArray jsonArray) throws Exception {
		EntityReferenceCollection principals = new EntityReferenceCollection();

		int nMembers = jsonArray.length();
		for (int principalNo = 0; principalNo < nMembers; principalNo++) {
			// getJSONObject throws if an array item is not a JSON object, and the exception
			// propagates, so one bad item fails the whole parse.
			JSONObject jsonMember = jsonArray.getJSONObject(principalNo);
			EntityReference principal = EntityReference.fromJSON(jsonMember);

			principals.addMember(principal);
		}

		return principals;
	}

	public static EntityReferenceCollection fromJSONWithDefault(JSONArray jsonArray,
			RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
		EntityReferenceCollection principals = new EntityReferenceCollection();

		int nMembers = jsonArray.length();
		for (int principalNo = 0; principalNo < nMembers; principalNo++) {
			JSONObject jsonMember = jsonArray.getJSONObject(principalNo);
			// Unlike fromXMLWithDefault, a member that fails to parse here is not skipped; the
			// exception ends the parse.
			EntityReference principal = EntityReference.fromJSONWithDefault(jsonMember, type);

			principals.addMember(principal);
		}

		return principals;
	}
}
