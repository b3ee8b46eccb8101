/*
 * Assigns numeric codes to entity kinds and to relationship kinds, and groups relationship kinds
 * by node category. BrilabexEntityTypes maps each constant to a byte code.
 * BrilabexRelationshipTypes maps each constant to a short code and a BrilabexNodeTypes category,
 * and may also name another relationship constant as its container, so a parent link can be
 * followed from an item to its collection. Each enum's fromCode turns a stored code back into a
 * constant and returns Unknown when nothing matches. The is* predicates classify relationship
 * constants purely by their node category.
 */
package com.brilabex.relationships;

public class RelationshipTypes {
	/**
	 * BrilabexEntityTypes.Unknown casts this value to byte, and a short -1 stays -1 as a byte.
	 */
	public static final short UNKNOWN_NODE_TYPE = -1;
	public static final short SERVER_NODE_TYPE = 0;
	
    /**
     * Category held by each relationship constant; Other is also what a relationship constant gets
     * when its constructor is given no category.
     */
    public enum BrilabexNodeTypes {
        Entity,
        EntityCollection,
        DataContainer,
        Data,
        CollaborationContainer,
        Collaboration,
        SubEntity,
        Other
    }
    
	/**
	 * Codes are stored as bytes, so any new code must lie between -128 and 127. A larger literal
	 * cast with (byte) would wrap, for example (byte) 200 becomes -56, and fromCode would then
	 * look for that wrapped value.
	 */
	public enum BrilabexEntityTypes {
		Unknown((byte) UNKNOWN_NODE_TYPE),
		Things((byte) 10),
		ThingShapes((byte) 11), 
		ThingTemplates((byte) 12),
		ThingPackages((byte) 13),
		Networks((byte) 14),
		DataShapes((byte) 15),
		ModelTags((byte) 20),
		DataTags((byte) 21),
		Mashups((byte) 30),
		Widgets((byte) 31),
		StyleDefinitions((byte) 32),
		StateDefinitions((byte) 33),
		Menus((byte) 34),
		MediaEntities((byte) 35),
		LocalizationTables((byte) 36),
		Logs((byte) 40),
		Users((byte) 50),
		Groups((byte) 51),
		Organizations((byte) 52),
		ApplicationKeys((byte) 53),
		DirectoryServices((byte) 54),
		Resources((byte) 60),
		ScriptFunctionLibraries((byte) 61),
		ExtensionPackages((byte) 70),
		Subsystems((byte) 80);
		
        private byte _code;

		BrilabexEntityTypes(byte code) {
            _code = code;
        }

		public byte code()
		{
            return _code;
        }
        
		/**
		 * Scans values() in declaration order and returns the first constant whose code equals the
		 * argument. If two constants shared a code, the one declared first would always win. For
		 * example, fromCode((byte) 30) returns Mashups and fromCode((byte) 99) returns Unknown.
		 * Unknown's own code, -1, is also found by the loop itself.
		 */
		public static BrilabexEntityTypes fromCode(byte code)
		{
			for (BrilabexEntityTypes ntype : BrilabexEntityTypes.values())
			{
				if (ntype.code() == code)
				{
					return ntype;
				}
			}
			
			return BrilabexEntityTypes.Unknown; 
		}
	}
	
	/**
	 * Most entity and data constants come in pairs: a plural collection or container at a code
	 * ending in 00, and a singular item at the next code that names that plural as its container.
	 * Codes are shorts, so they must stay at or below 32767.
	 */
	public enum BrilabexRelationshipTypes
	{
		Unknown((short) -1),
		Server((short) 0),
		Globals((short) 10),
		RootEntities((short) 100),
		RootEntity((short) 101),
		/**
		 * A container argument must name a constant declared above this one. Naming a later
		 * constant in an enum constant's arguments is an illegal forward reference and will not
		 * compile.
		 */
		Logs((short) 200, BrilabexNodeTypes.EntityCollection),
		Log((short) 201, BrilabexNodeTypes.Entity, Logs),
		LogEntries((short) 202, BrilabexNodeTypes.DataContainer),
		LogEntry((short) 203, BrilabexNodeTypes.Data, LogEntries),
		ConfigurationChanges((short) 300),
		ConfigurationChange((short) 301),
		Vocabulary((short) 500, BrilabexNodeTypes.Other),
		VocabularyTerms((short) 501, BrilabexNodeTypes.Other),
		VocabularyTerm((short) 502, BrilabexNodeTypes.Other),
		ModelTags((short) 510, BrilabexNodeTypes.EntityCollection),
		ModelTagVocabulary((short) 511, BrilabexNodeTypes.Entity, ModelTags),
		DataTags((short) 520, BrilabexNodeTypes.EntityCollection),
		DataTagVocabulary((short) 521, BrilabexNodeTypes.Entity, DataTags),
		Mashups((short) 600, BrilabexNodeTypes.EntityCollection),
		Mashup((short) 601, BrilabexNodeTypes.Entity, Mashups),
		Widgets((short) 700, BrilabexNodeTypes.EntityCollection),
		Widget((short) 701, BrilabexNodeTypes.Entity, Widgets),
		StyleDefinitions((short) 710, BrilabexNodeTypes.EntityCollection),
		StyleDefinition((short) 711, BrilabexNodeTypes.Entity, StyleDefinitions),
		StateDefinitions((short) 720, BrilabexNodeTypes.EntityCollection),
		StateDefinition((short) 721, BrilabexNodeTypes.Entity, StateDefinitions),
		Blog((short) 800, BrilabexNodeTypes.Other),
		Blogs((short) 801, BrilabexNodeTypes.Other),
		BlogEntries((short) 802, BrilabexNodeTypes.CollaborationContainer),
		BlogEntry((short) 803, BrilabexNodeTypes.Collaboration, BlogEntries),
		CollaborationEntries((short)900),
		CollaborationEntry((short)901),
		Wiki((short) 1000, BrilabexNodeTypes.Other),
		Wikis((short) 1001, BrilabexNodeTypes.Other),
		WikiPages((short) 1002, BrilabexNodeTypes.CollaborationContainer),
		WikiPage((short) 1003, BrilabexNodeTypes.Collaboration, WikiPages),
		WikiHistories((short) 1004),
		WikiHistory((short) 1005, BrilabexNodeTypes.Collaboration, WikiHistories),
		Comments((short) 1100),
		Comment((short) 1101, BrilabexNodeTypes.Collaboration, Comments),        		
		Stream((short) 1200, BrilabexNodeTypes.Other),
		Streams((short) 1201, BrilabexNodeTypes.Other),
		StreamEntries((short) 1202, BrilabexNodeTypes.DataContainer),
		StreamEntry((short) 1203, BrilabexNodeTypes.Data, StreamEntries),
		ThingTemplates((short) 1300, BrilabexNodeTypes.EntityCollection),
		ThingTemplate((short) 1301, BrilabexNodeTypes.Entity, ThingTemplates),
		DataTable((short) 1400, BrilabexNodeTypes.Other),
		DataTables((short) 1401, BrilabexNodeTypes.Other),
		DataTableEntries((short) 1402, BrilabexNodeTypes.DataContainer),
		DataTableEntry((short) 1403, BrilabexNodeTypes.Data, DataTableEntries),
		DataShapes((short) 1600, BrilabexNodeTypes.EntityCollection),
		DataShape((short) 1601, BrilabexNodeTypes.Entity, DataShapes),
		Categories((short) 1800, BrilabexNodeTypes.EntityCollection),
		Category((short) 1801, BrilabexNodeTypes.Entity, Categories),
		LocalizationTables((short) 1900, BrilabexNodeTypes.EntityCollection),
		LocalizationTable((short) 1901, BrilabexNodeTypes.Entity, LocalizationTables),
		ApplicationKeys((short) 2000, BrilabexNodeTypes.EntityCollection),
		ApplicationKey((short) 2001, BrilabexNodeTypes.Entity, ApplicationKeys),
		Things((short) 2400, BrilabexNodeTypes.EntityCollection),
		Thing((short) 2401, BrilabexNodeTypes.Entity, Things),
		ThingShapes((short) 2500, BrilabexNodeTypes.EntityCollection),	
		ThingShape((short) 2501, BrilabexNodeTypes.Entity, ThingShapes),
		ThingPackages((short) 2600, BrilabexNodeTypes.EntityCollection),
		ThingPackage((short) 2601, BrilabexNodeTypes.Entity, ThingPackages),
		Users((short) 2700, BrilabexNodeTypes.EntityCollection),
		User((short) 2701, BrilabexNodeTypes.Entity, Users),
		Groups((short) 2800, BrilabexNodeTypes.EntityCollection),
		Group((short) 2801, BrilabexNodeTypes.Entity, Groups),
		Roles((short) 2900, BrilabexNodeTypes.EntityCollection),
		Role((short) 2901, BrilabexNodeTypes.Entity, Roles),
		MediaEntities((short) 3000, BrilabexNodeTypes.EntityCollection),
		MediaEntity((short) 3001, BrilabexNodeTypes.Entity, MediaEntities),
		DirectoryServices((short) 4000, BrilabexNodeTypes.EntityCollection),
		DirectoryService((short) 4001, BrilabexNodeTypes.Entity, DirectoryServices),
		Networks((short) 4600, BrilabexNodeTypes.EntityCollection),
		Network((short) 4601, BrilabexNodeTypes.Entity, Networks),
		Connections((short) 4610),
		Connection((short) 4611),
		ScriptFunctionLibraries((short) 4800, BrilabexNodeTypes.EntityCollection),
		ScriptFunctionLibrary((short) 4801, BrilabexNodeTypes.Entity, ScriptFunctionLibraries),
		Resources((short) 4900, BrilabexNodeTypes.EntityCollection),
		Resource((short) 4901, BrilabexNodeTypes.Entity, Resources),
		ExtensionPackages((short) 5000, BrilabexNodeTypes.EntityCollection),
		ExtensionPackage((short) 5001, BrilabexNodeTypes.Entity, ExtensionPackages),
		Menus((short) 5200, BrilabexNodeTypes.EntityCollection),
		Menu((short) 5201, BrilabexNodeTypes.Entity, Menus),
		MenuItems((short) 5210),
		MenuItem((short) 5211),
		GroupReferences((short) 5230),
		GroupReference((short) 5231),
		Subsystems((short) 7000, BrilabexNodeTypes.EntityCollection),
		Subsystem((short) 7001, BrilabexNodeTypes.Entity, Subsystems),
		Organizations((short) 8010, BrilabexNodeTypes.EntityCollection),
		Organization((short) 8011, BrilabexNodeTypes.Entity, Organizations),
		
		OrganizationalUnits((short) 8100),
		/**
		 * Unlike the other items, this constant names the single Organization entity as its
		 * container rather than the OrganizationalUnits constant. OrganizationalUnits itself falls
		 * back to category Other.
		 */
		OrganizationalUnit((short) 8101, BrilabexNodeTypes.SubEntity, Organization),
		
		//10000s for children
		FieldDefinitions((short) 10000),
		/**
		 * These child constants, like FieldDefinitions above and all the rest down to Principal,
		 * use the one-argument constructor. Each therefore has category Other and a null
		 * container, and every is* predicate returns false for them.
		 */
		FieldDefinition((short) 10001),
		ImplementedShapes((short) 10100),
		ImplementedShape((short) 10101),
		ThingProperties((short) 10200),
		ThingProperty((short) 10201),
		ParameterDefinitions((short) 10300),
		ResultType((short) 10400),
		ResultTypes((short) 10401),
		Inputs((short) 10402),
		Outputs((short) 10403),
		EventData((short) 10404),
		Properties((short) 10405),
		PropertyDefinitions((short) 10500),
		PropertyDefinition((short) 10501),
		AlertConfigurations((short) 10550),
		AlertDefinitions((short) 10560),
		AlertDefinition((short) 10561),
		AlertAttributes((short) 10570),
		ServiceDefinitions((short) 10600),
		ServiceDefinition((short) 10601),
		ServiceMappings((short) 10602),
		ServiceMapping((short) 10603),
		EventDefinitions((short) 10700),
		EventDefinition((short) 10701),
		PropertyBindings((short) 10800),
		PropertyBinding((short) 10801),
		ServiceBindings((short) 10810),
		ServiceBinding((short) 10811),
		RemotePropertyBindings((short) 10820),
		RemotePropertyBinding((short) 10821),
		RemoteServiceBindings((short) 10830),
		RemoteServiceBinding((short) 10831),
		GenericBinding((short) 10840),
		RemoteEventBindings((short) 10850),
		RemoteEventBinding((short) 10851),
		HandlerDefinitions((short) 10900),
		HandlerDefinition((short) 10901),
		ServiceImplementations((short) 11000),
		ServiceImplementation((short) 11001),
		ConfigurationTables((short) 11100),
		ConfigurationTable((short) 11101),
		SharedConfigurationTables((short) 11102),
		Subscriptions((short) 11200),
		Subscription((short) 11201),
		FunctionDefinitions((short) 11500),
		FunctionDefinition((short) 11501),
		DesignTimePermissions((short) 12000),
		RunTimePermissions((short) 12100),
		Permissions((short) 12200),
		Permission((short) 12201),
		DataShapeDefinitions((short) 12300),
		DataShapeDefinition((short) 12301),
		ThingShapeDefinitions((short) 12400),
		ThingShapeDefinition((short) 12401),
		ThingDefinitions((short) 12500),
		ThingDefinition((short) 12501),
		PropertyReadPermissions((short) 13000),
		PropertyWritePermissions((short) 13001),
		ServiceExecutePermissions((short) 13002),
		EventExecutePermissions((short) 13003),
		EventSubscribePermissions((short) 13004),
		CreatePermissions((short) 14000),
		ReadPermissions((short) 14001),
		UpdatePermissions((short) 14002),
		DeletePermissions((short) 14003),
		InstanceRunTimePermissions((short) 15000),
		InstanceDesignTimePermissions((short) 15001),
		InstanceVisibilityPermissions((short) 15002),
		VisibilityPermissions((short) 16000),
		VisibilityPermission((short) 16001),
		Members((short) 20000),
		Member((short) 20001),
		Owner((short) 20100),
		Principal((short) 20200);
		
		/**
		 * Compared with == by fromCode; it is the value callers store in place of the constant.
		 */
		private short _code;

		private BrilabexNodeTypes _nodeType;
		/**
		 * Null means the constant has no container. Every constructor assigns this field
		 * explicitly, so the initializer here has no lasting effect.
		 */
		private BrilabexRelationshipTypes _containerType = null;
			
		/**
		 * Used for constants with no declared category: sets the category to Other and leaves the
		 * container empty.
		 */
		BrilabexRelationshipTypes(short code) { 
			_code = code;
			_nodeType = BrilabexNodeTypes.Other;
			_containerType = null;
		}
		
		BrilabexRelationshipTypes(short code, BrilabexNodeTypes nodeType) {
			_code = code;
			_nodeType = nodeType;
			_containerType = null;
		}
		
		/**
		 * The only constructor that links a constant to a parent relationship constant, such as
		 * Thing to Things.
		 */
		BrilabexRelationshipTypes(short code, BrilabexNodeTypes nodeType, BrilabexRelationshipTypes containerType) {
			_code = code;
			_nodeType = nodeType;
			_containerType = containerType;
		}
        
        /**
         * Returns null for collections and for constants built without a container, so callers
         * walking up the chain must stop on null. For example, Thing returns Things, and Things
         * returns null.
         */
        public BrilabexRelationshipTypes getContainerType() { 
        	return _containerType; 
        }
        
        public BrilabexNodeTypes getNodeType() {
        	return _nodeType;
        }
        
		public short code() {
			return _code;
		}
		
		/**
		 * Only DataContainer and CollaborationContainer count as containers here. For example,
		 * LogEntries and WikiPages return true, while the entity collection Logs returns false.
		 */
		public boolean isContainer() {			
			return ((_nodeType == BrilabexNodeTypes.DataContainer) || (_nodeType == BrilabexNodeTypes.CollaborationContainer));
		}   

		/**
		 * True only for category EntityCollection, for example Things or Users. Their items, such
		 * as Thing, return false here and true from isEntity.
		 */
		public boolean isTopLevelEntityCollection() {			
			return (_nodeType == BrilabexNodeTypes.EntityCollection);
		}  
		
		/**
		 * True for constants built with category Entity, such as Thing or ModelTagVocabulary.
		 * Sub-entities such as OrganizationalUnit are not included.
		 */
		public boolean isEntity() {
			return (_nodeType == BrilabexNodeTypes.Entity);
		}
		
		/**
		 * True only for category Data, which covers LogEntry, StreamEntry and DataTableEntry.
		 */
		public boolean isData() {
			return (_nodeType == BrilabexNodeTypes.Data);
		}
		
		/**
		 * True only for category Collaboration, for example BlogEntry, WikiPage, WikiHistory and
		 * Comment.
		 */
		public boolean isCollaboration() {
			return (_nodeType == BrilabexNodeTypes.Collaboration);
		}
		
		/**
		 * Same linear scan as the entity version, over short codes. For example, fromCode((short)
		 * 2401) returns Thing, and fromCode((short) 3) returns Unknown because no constant has
		 * that code.
		 */
		public static BrilabexRelationshipTypes fromCode(short code)
		{
			for (BrilabexRelationshipTypes nodetype : BrilabexRelationshipTypes.values())
			{
				if (nodetype.code() == code)
				{
					return nodetype;
				}
			}
			
			return BrilabexRelationshipTypes.Unknown; 
		}
	}
}
