/*
 * Holds one table's localization tokens as a name-to-value map, loaded from a multi-row
 * configuration table when the entity initializes and written back after each change. Reads go
 * through an effective map: the table named Default starts from the System table's tokens and lets
 * its own override them, while any other table uses only its own. Each mutating service validates
 * its input, changes the in-memory map, then rebuilds the configuration table rows from that map
 * and persists them. Adding a name to a table other than Default requires the name to exist in
 * Default's effective tokens.
 */
package com.brilabex.localization;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The mapping routes single lookups of the Tokens collection to GetToken and listings to
 * GetTokens; the configuration table declared here holds one row per token, with string columns
 * name and value, which initialization and persistTokens read and write by those field names.
 */
@BrilabexServiceMappings(mappings = @BrilabexServiceMapping(name = "Tokens", description = "Localization tokens", queryService = "GetToken", listService = "GetTokens"))
@BrilabexConfigurationTableDefinitions(tables = { @BrilabexConfigurationTableDefinition(name = LocalizationTable.TOKEN_TABLE_NAME, description = "Localization Tokens", isMultiRow = true, ordinal = 0,  
dataShape = @BrilabexDataShapeDefinition(fields = {
		@BrilabexFieldDefinition(name = "name", description = "Token name", baseType = "STRING", aspects = {"friendlyName:Token name"}, ordinal = 0),
		@BrilabexFieldDefinition(name = "value", description = "Token value", baseType = "STRING", aspects = {"friendlyName:Token value"}, ordinal = 1) }))
 })
public class LocalizationTable extends ServiceProviderEntity
{
	// Keys
	public static final String SYSTEM_LANGUAGE_CODE = "System";
	// Compared against entity names, not language tags: the table with this name inherits System's
	// tokens, and every other table's additions are checked against it.
	public static final String DEFAULT_LANGUAGE_CODE = "Default";
	// Used both in the class annotation and in the lookups below, so all of them refer to the same
	// declared table.
	public static final String TOKEN_TABLE_NAME = "LocalizationTokens";
	
	// Fields
	protected HashMap<String, String> _tokens = new HashMap<String, String>();
	
	@Override
	public void initializeEntity() throws Exception
	{
	    // Runs before the base initialization; the token rows are read only after both have
	    // finished.
	    updateConfigurationTableStructure();
	    
		super.initializeEntity();

		// Process Tokens
		this._tokens = new HashMap<String, String>();
		// The map was just replaced, so re-initializing drops any token that is not in the stored
		// rows.
		ConfigurationTable tokenTable = this.getConfigurationTable(LocalizationTable.TOKEN_TABLE_NAME);
		for(ValueCollection row : tokenTable.getRows())
		{
			// Rows with a repeated name keep the value of the last such row read.
			this._tokens.put(row.getStringValue("name"), row.getStringValue("value"));
		}
	}
	
	// Getters and Setters
	public HashMap<String, String> getTokens()
	{
		// Returns the map itself, not a copy, so a caller's change alters this table's state
		// without persisting it.
		return this._tokens;
	}
	
	// With System holding title=A and help=B and Default holding title=C, Default's effective map
	// is title=C and help=B, because its own tokens are put last. A new map is built on each call.
	public HashMap<String, String> getEffectiveTokens()
	{
		HashMap<String, String> effectiveTokens = new HashMap<String, String>();
		if(this.getName().equals(LocalizationTable.DEFAULT_LANGUAGE_CODE))
		{
			// Add system tokens
			effectiveTokens.putAll(LocalizationTableManager.getInstance().getEntityDirect(LocalizationTable.SYSTEM_LANGUAGE_CODE).getTokens());
		}
		
		// Add this table's tokens
		effectiveTokens.putAll(this.getTokens());		
		return effectiveTokens;
	}

	@BrilabexServiceDefinition(name = "GetTokens", description = "Return a list of all tokens", category = "Tokens")
	@BrilabexServiceResult(name="result",description="Localization tokens",baseType="INFOTABLE",aspects = {"dataShape:LocalizationToken"})
	public InfoTable GetTokens() throws Exception
	{
		// Lists effective tokens, so Default's listing includes inherited System tokens.
		return LocalizationTable.tokensToInfoTable(this.getEffectiveTokens());
	}

	@BrilabexServiceDefinition(name = "GetToken", description = "Return the value for the given token", category = "Tokens")
	@BrilabexServiceResult(name="value",description="Localization token",baseType="STRING")
	public String GetToken(@BrilabexServiceParameter(name = "name", description = "Token name", baseType = "STRING") String name) throws Exception
	{
		// Looks in the effective map, so Default answers for System tokens too; a missing name is
		// reported as not found rather than returning null.
		String value = this.getEffectiveTokens().get(name);
		if (value == null) throw new InvalidRequestException("Token [" + name + "] not found", StatusCode.STATUS_NOT_FOUND);
		return value;
	}

    // Builds a LocalizationToken-shaped table with one row per map entry; an empty map gives an
    // empty table.
    public static InfoTable tokensToInfoTable(HashMap<String,String> tokens) throws Exception
    {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("LocalizationToken");
        for(String name : tokens.keySet())
        {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(name));
            values.put("value", new StringPrimitive(tokens.get(name)));
            it.addRow(values);
        }
        // Sorting after insertion makes the rows come out in name order whatever the HashMap
        // iteration order was.
        it.quickSort("name", true);
        
        return it;
    }

	protected void persistTokens() throws Exception
	{
		// Built from this table's own tokens only, so System tokens merged into Default's view are
		// never copied into Default's stored rows.
		InfoTable it = LocalizationTable.tokensToInfoTable(this.getTokens());
		// All stored rows are replaced by the rebuilt set, so a removed token disappears from
		// storage on the next persist.
		this.getConfigurationTable(LocalizationTable.TOKEN_TABLE_NAME).setRows(it.getRows());
		this.persistConfigurationTables();
	}

	protected boolean hasToken(String name)
	{
		// Checks this table's own tokens, not the inherited ones.
		return this._tokens.containsKey(name);
	}
	
	protected boolean isValidTokenName(String name)
	{
		// Uses Default's effective map, so a name defined only in System also counts as valid.
		return LocalizationTableManager.getInstance().getEntityDirect(LocalizationTable.DEFAULT_LANGUAGE_CODE).getEffectiveTokens().containsKey(name);
	}
	
	@BrilabexServiceDefinition(name = "AddToken", description = "Add a token and its value", category = "Tokens")
	public void AddToken(@BrilabexServiceParameter(name = "name", description = "Token name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Token value", baseType = "STRING") String value) throws Exception
	{
		// Check for invalid names
		if (StringUtilities.isNullOrEmpty(name)) throw new InvalidRequestException("Invalid Token Name", StatusCode.STATUS_NOT_ACCEPTABLE);
		// Checks run in order: empty name, empty value, Default definition, then duplicate, and
		// the first failure decides the error.
		if (StringUtilities.isNullOrEmpty(value)) throw new InvalidRequestException("Invalid Token Value", StatusCode.STATUS_NOT_ACCEPTABLE);
		// Default itself may add any name; other tables may add only names that Default knows.
		if (!this.getName().equals(LocalizationTable.DEFAULT_LANGUAGE_CODE) && !this.isValidTokenName(name)) 
		{
			// Check if the token is defined in the default
			throw new InvalidRequestException("Token [" + name + "] must also be defined in the default localization table", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		// Check if it already exists
		if (this._tokens.containsKey(name))
		{
			// The duplicate check sees only this table's own tokens, so Default can add a token
			// that System defines and override it.
			throw new InvalidRequestException("Token [" + name + "] already exists", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		// Add the token
		this._tokens.put(name, value);
		// The map already holds the new token when this runs, so an exception while persisting
		// leaves it in memory but not stored.
		this.persistTokens();
	}
	
	@BrilabexServiceDefinition(name = "AddOrUpdateToken", description = "Add or update a token", category = "Tokens")
	public void AddOrUpdateToken(@BrilabexServiceParameter(name = "name", description = "Token name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Token value", baseType = "STRING") String value) throws Exception
	{
		// Check for invalid names
		if (StringUtilities.isNullOrEmpty(name)) throw new InvalidRequestException("Invalid Token Name", StatusCode.STATUS_NOT_ACCEPTABLE);
		if (StringUtilities.isNullOrEmpty(value)) throw new InvalidRequestException("Invalid Token Value", StatusCode.STATUS_NOT_ACCEPTABLE);
		// Same validation as AddToken, but with no existence check, so the put below either adds
		// or replaces.
		if (!this.getName().equals(LocalizationTable.DEFAULT_LANGUAGE_CODE) && !this.isValidTokenName(name)) 
		{
			// Check if the token is defined in the default
			throw new InvalidRequestException("Token [" + name + "] must also be defined in the default localization table", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		// Add or replace the token
		this._tokens.put(name, value);
		this.persistTokens();
	}

	@BrilabexServiceDefinition(name = "UpdateToken", description = "Update a token", category = "Tokens")
	public void UpdateToken(@BrilabexServiceParameter(name = "name", description = "Token name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Token value", baseType = "STRING") String value) throws Exception
	{
		// Check for invalid names
		if (StringUtilities.isNullOrEmpty(name)) throw new InvalidRequestException("Invalid Token Name", StatusCode.STATUS_NOT_ACCEPTABLE);
		if (StringUtilities.isNullOrEmpty(value)) throw new InvalidRequestException("Invalid Token Value", StatusCode.STATUS_NOT_ACCEPTABLE);

		// Check if it already exists
		if (!this._tokens.containsKey(name)) throw new InvalidRequestException("Token [" + name + "] not found", StatusCode.STATUS_NOT_FOUND);

		// Update the token
		this._tokens.put(name, value);
		// No Default check runs for updates; the name only has to be among this table's own
		// tokens, so a System token seen through Default is reported as not found.
		this.persistTokens();
	}

	@BrilabexServiceDefinition(name = "DeleteToken", description = "Delete a token", category = "Tokens")
	public void DeleteToken(@BrilabexServiceParameter(name = "name", description = "Token name", baseType = "STRING") String name) throws Exception
	{
		// Check if it already exists
		if (!this._tokens.containsKey(name)) throw new InvalidRequestException("Token [" + name + "] not found", StatusCode.STATUS_NOT_FOUND);
		
		// Remove the token
		this._tokens.remove(name);
		// Only this table's own tokens can be removed; when Default deletes an override of a
		// System token, the System value shows through the effective map again.
		this.persistTokens();
	}
	
	/**
	 * Entity Type
	 */
	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType()
	{
		return RelationshipTypes.BrilabexRelationshipTypes.LocalizationTable;
	}

	/**
	 * XML Serialization Methods
	 */
	public static LocalizationTable fromXML(Element element) throws Exception
	{
		// The new entity's token map stays empty until initializeEntity loads it from the
		// configuration table.
		LocalizationTable entity = new LocalizationTable();
		entity.readRootEntityFromXML(element);
		return entity;
	}

	public Element toXML(Document doc, String name) throws Exception
	{
		Element element = doc.createElement(name);
		// The in-memory token map is not written separately here; only the root entity writer
		// runs.
		this.writeRootEntityToXML(element);
		return element;
	}
	
	/**
	 * JSON Parsing Methods
	 */
	public static LocalizationTable fromJSON(JSONObject jsonObject) throws Exception
	{
		LocalizationTable entity = new LocalizationTable();
		entity.readRootEntityFromJSON(jsonObject);
		return entity;
	}

	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		this.writeRootEntityToJSON(jsonObject);
		return jsonObject;
	}
}
