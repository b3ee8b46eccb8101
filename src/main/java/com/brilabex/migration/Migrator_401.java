/*
 * Migration step from 4.0.1 to 4.1.0 that resets the line settings of the default mashup style and
 * adds that style to the imported entities.
 */
package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.ux.styles.StyleDefinition;

import java.util.Map;

import org.json.JSONObject;

public class Migrator_401 extends MigratorBase {

    private Version _fromVersion = null;
    private Version _toVersion = null;

    Map<String, String> _templateRenameMap = null;
    Map<String, String> _edgeTemplateMap = null;

    public Migrator_401(){
        _fromVersion = new Version(4,0,1);
        _toVersion = new Version(4,1,0);
    }

    public Version getFromVersion() {
        return _fromVersion;
    }

    public Version getToVersion() {
        return _toVersion;
    }

    public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception {
        // The style is looked up by name from the StyleDefinitionManager, not from the imported
        // collection.
        StyleDefinition defaultMashupStyle = StyleDefinitionManager.getInstance().getEntityDirect("DefaultMashupStyle");
        JSONObject json = defaultMashupStyle.getJSONContent();
        json.put("lineThickness", 0);
        json.put("lineColor", "");

        // Putting the style under StyleDefinitions, keyed by its name, makes the updated style
        // part of what gets imported.
        importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.StyleDefinitions)
                .put(defaultMashupStyle.getName(), defaultMashupStyle);

        _logger.info("Updated Style [{}]", defaultMashupStyle.getName());

    }
}
