/*
 * Declares four events for data things through annotations alone. Add, Delete and Update each
 * carry an EntryChangeEvent data shape, and CommentAdd carries an EntryCommentEvent data shape.
 * The class adds no members, so subclasses inherit these declarations along with the DataThing
 * behavior.
 */
package com.brilabex.datastorage;

import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;

@BrilabexEventDefinitions(
        events = {
                @BrilabexEventDefinition(
                        name = "Add",
                        description = "Entry added",
                        dataShape  = "EntryChangeEvent"
                ),
                @BrilabexEventDefinition(
                        name = "Delete",
                        description = "Entry deleted",
                        dataShape  = "EntryChangeEvent"
                ),
                @BrilabexEventDefinition(
                        name = "Update",
                        description = "Entry updated",
                        dataShape  = "EntryChangeEvent"
                ),
                @BrilabexEventDefinition(
                        name = "CommentAdd",
                        description = "Entry added",
                        dataShape  = "EntryCommentEvent"
                )
        }
)
public abstract class DataThingWithEvents extends DataThing {
}
