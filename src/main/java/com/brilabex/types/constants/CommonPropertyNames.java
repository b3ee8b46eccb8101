/*
 * Holds a flat set of public String constants, each fixing the exact text of one property,
 * parameter or field key. Code that reads and writes these keys can refer to a shared name rather
 * than repeating the literal. The class has no methods and no mutable state, so there is no call
 * order or shared state to manage. The texts are not all unique and do not follow one naming
 * style: several constants carry the same text, some pairs differ only in letter case or an
 * underscore, and some texts differ from what their constant names suggest. The literal text, not
 * the Java name, decides which keys match.
 */
package com.brilabex.types.constants;

/**
 * Common high level property names
 */
public class CommonPropertyNames {


    /**
     * Each field is a static final String set from a literal, which makes it a constant variable.
     * Classes that reference it hold the text itself once they are built, so editing a value here
     * reaches another class only after that class is rebuilt too. Because they are constants,
     * these fields can also serve as case labels in a switch on a String.
     */
    public static final String PROP_NAME = "name";
    public static final String PROP_IDENTIFIER = "identifier";
    public static final String PROP_THINGNAME = "thingName";
    public static final String PROP_DEPLOYMENTSPACE = "deploymentSpace";
    public static final String PROP_ALIAS = "alias";
    /**
     * Keys beginning with "is", like this one, read as flags, but every constant here is only a
     * String. This class fixes no type for the value stored under any key, so the value type is
     * decided wherever the key is used.
     */
    public static final String PROP_ISCOMPRESSED = "isCompressed";
    public static final String PROP_ACCOUNT = "account";
    public static final String PROP_DESCRIPTION = "description";
    public static final String PROP_ORDINAL = "ordinal";
    public static final String PROP_PASSWORD = "password";
    public static final String PROP_EDGENAME = "edgeName";
    public static final String PROP_EDGETHINGNAME = "edgeThingName";

    public static final String PROP_LOGINPROMPT = "loginPrompt";
    public static final String PROP_LOGINIMAGE = "loginImage";
    public static final String PROP_LOGINSTYLE = "loginStyle";
    public static final String PROP_LOGINBUTTONSTYLE = "loginButtonStyle";
    public static final String PROP_CATEGORYNAME = "categoryName";

    public static final String PROP_FIRSTNAME = "firstName";
    public static final String PROP_MIDDLENAME = "middleName";
    public static final String PROP_LASTNAME = "lastName";
    public static final String PROP_LANGUAGE = "language";
    public static final String PROP_SMSADDRESS = "smsAddress";
    public static final String PROP_EMAILADDRESS = "emailAddress";
    public static final String PROP_MOBILEPHONE = "mobilePhone";
    public static final String PROP_WORKPHONE = "workPhone";
    public static final String PROP_HOMEPHONE = "homePhone";
    public static final String PROP_OWNER = "owner";
    public static final String PROP_FORCEUPDATE = "forceUpdate";
    public static final String PROP_REASON = "reason";
    public static final String PROP_SORTORDER = "sortOrder";

    /**
     * The modifier order final static used in this group has the same meaning as static final
     * above, and these fields are constants exactly like the rest.
     */
    public final static String PROP_PUBLISHED = "published";
    public final static String PROP_ISSYSTEMOBJECT = "isSystemObject";
    public final static String PROP_ISEDITABLE = "isEditable";
    public final static String PROP_CLASSNAME = "className";
    public final static String PROP_LOGLEVEL = "logLevel";

    public static final String PROP_ISCONNECTED = "isConnected";
    /**
     * The text is "lastConnection", without the Time that the constant name ends in. A key typed
     * from the name, "lastConnectionTime", is not equal to this text, so code must go through the
     * constant to match it.
     */
    public static final String PROP_LASTCONNECTIONTIME = "lastConnection";
    public static final String PROP_READ = "read";
    public static final String PROP_UPDATE = "update";
    public static final String PROP_DELETE = "delete";

    public static final String PROP_CLIENTNAME = "clientName";
    public static final String PROP_IPWHITELIST = "ipWhitelist";
    public static final String PROP_USERNAMEREFERENCE = "userNameReference";
    /**
     * PROP_USERNAME ("userName") and PROP_USERNAME_LOWER ("username") differ only in letter case.
     * String.equals and hash-based maps compare case-sensitively, so "userName".equals("username")
     * is false and the two address separate entries. Only a case-insensitive comparison such as
     * equalsIgnoreCase would treat them as one.
     */
    public static final String PROP_USERNAME = "userName";
    public static final String PROP_USERNAME_LOWER = "username";
    public static final String PROP_RUNASUSER = "runAsUser";

    public static final String PROP_CHILDREN = "children";
    public static final String PROP_EDITUSERNAME = "editUserName";
    public static final String PROP_EDITTIME = "editTime";
    public static final String PROP_DOCUMENTATIONCONTENT = "documentationContent";
    public static final String PROP_HANDLERNAME = "handlerName";
    public static final String PROP_HANDLERDEFINITION = "handlerDefinition";
    public static final String PROP_HANDLERDEFINITIONS = "handlerDefinitions";
    public static final String PROP_ISUSERDEFINABLE = "isUserDefinable";
    public static final String PROP_ISSTICKY = "isSticky";
    public static final String PROP_DEPENDENCIES = "dependencies";
    public static final String PROP_STATES = "states";
    public static final String PROP_ISEXTENSION = "isExtension";
    public static final String PROP_ASPECTS = "aspects";
    public static final String PROP_ALLOWOVERRIDE = "allowOverride";
    public static final String PROP_DESIGNTIMEPERMISSIONS = "designTimePermissions";
    public static final String PROP_RUNTIMEPERMISSIONS = "runTimePermissions";
    public static final String PROP_VISIBILITYPERMISSIONS = "visibilityPermissions";
    public static final String PROP_INSTANCERUNTIMEPERMISSIONS = "instanceRunTimePermissions";
    public static final String PROP_INSTANCEDESIGNTIMEPERMISSIONS = "instanceDesignTimePermissions";
    public static final String PROP_INSTANCEVISIBILITYPERMISSIONS = "instanceVisibilityPermissions";
    public static final String PROP_CONFIGURATIONDATA = "configurationData";
    public static final String PROP_CONFIGURATIONTABLES = "configurationTables";
    public static final String PROP_CONFIGURATIONTABLE = "configurationTable";
    public static final String PROP_CONFIGURATIONCHANGES = "configurationChanges";
    public static final String PROP_CONFIGURATIONCHANGE = "configurationChange";
    public static final String PROP_SHAREDCONFIGURATIONTABLES = "sharedConfigurationTables";
    public static final String PROP_PARENTNAME = "parentName";
    public static final String PROP_PARENTTYPE = "parentType";
    /**
     * PROP_PARENTID ("parentId") and PROP_OLDPARENTID ("parentID") likewise differ only in the
     * case of the final letter, so "parentId".equals("parentID") is false. A map holding a value
     * under one will not return it for the other.
     */
    public static final String PROP_PARENTID = "parentId";
    public static final String PROP_OLDPARENTID = "parentID";
    public static final String PROP_PARENTREFERENCENAME = "parentReferenceName";
    public static final String PROP_PARENTWIKIPAGEID = "parentWikiPageId";
    public static final String PROP_CONNECTIONTYPE = "connectionType";
    public static final String PROP_CONNECTIONDESCRIPTION = "connectionDescription";
    public static final String PROP_CONNECTIONNAME = "connectionName";
    public static final String PROP_ENTRYTYPE = "entryType";
    /**
     * Many keys here come as singular and plural pairs, such as "type" and "types" here, or later
     * "propertyDefinition" and "propertyDefinitions". Each pair is two distinct constants whose
     * texts differ by the trailing s. Nothing in this class derives one from the other, so each
     * form is used through its own constant.
     */
    public static final String PROP_TYPE = "type";
    public static final String PROP_TYPES = "types";
    public static final String PROP_MAXITEMS = "maxItems";
    public static final String PROP_MAXSEARCHITEMS = "maxSearchItems";
    public static final String PROP_OLDESTFIRST = "oldestFirst";
    public static final String PROP_DATATYPES = "dataTypes";
    public static final String PROP_DATATAGS = "dataTags";
    public static final String PROP_MODELTAGS = "modelTags";
    public static final String PROP_SOURCETAGS = "sourceTags";
    public static final String PROP_SOURCES = "sources";
    public static final String PROP_STARTDATE = "startDate";
    public static final String PROP_ENDDATE = "endDate";
    public static final String PROP_IMMEDIATE = "immediate";
    public static final String PROP_NETWORKS = "networks";
    public static final String PROP_SEARCHEXPRESSION = "searchExpression";
    public static final String PROP_NAMES = "names";
    public static final String PROP_ITEMS = "items";
    public static final String PROP_EXCLUDEDITEMS = "excludedItems";
    public static final String PROP_SIZE = "size";
    public static final String PROP_LASTMODIFIEDDATE = "lastModifiedDate";
    /**
     * The text "version" is also the value of PROP_API_VERSION in the REST API group. Because the
     * two constants are equal, a map entry stored under one is found under the other. A single
     * switch on a String cannot list both as case labels, since that would be a duplicate label
     * and the switch would not compile.
     */
    public static final String PROP_VERSION = "version";
    public static final String PROP_MINIMUMPLATFORMVERSION = "minimumPlatformVersion";
    /**
     * The text "vendor" is also the value of PROP_PACKAGE_VENDOR in the extension package group,
     * so both constants name the same key.
     */
    public static final String PROP_VENDOR = "vendor";
    public static final String PROP_PARENTPATH = "parentPath";
    public static final String PROP_PATH = "path";
    /**
     * The underscore in constant names such as PROP_SOURCE_PATH and PROP_TARGET_PATH does not
     * appear in their texts, which are camelCase "sourcePath" and "targetPath". The separators in
     * the Java name say nothing about the key's spelling.
     */
    public static final String PROP_SOURCE_PATH = "sourcePath";
    public static final String PROP_TARGET_PATH = "targetPath";
    public static final String PROP_CONNECTIONS = "connections";
    public static final String PROP_CONNECTION = "connection";
    /**
     * The text "entityType" is shared with PROP_API_ENTITYTYPE, so these two constants are
     * interchangeable wherever keys are compared by value.
     */
    public static final String PROP_ENTITYTYPE = "entityType";
    public static final String PROP_EFFECTIVESHAPE = "effectiveShape";
    public static final String PROP_EFFECTIVEALERTCONFIGURATION = "effectiveAlertConfiguration";
    public static final String PROP_EFFECTIVELOCALPROPERTYBINDINGS = "effectiveLocalPropertyBindings";
    public static final String PROP_EFFECTIVEREMOTEPROPERTYBINDINGS = "effectiveRemotePropertyBindings";
    public static final String PROP_EFFECTIVEREMOTESERVICEBINDINGS = "effectiveRemoteServiceBindings";
    public static final String PROP_EFFECTIVEREMOTEEVENTBINDINGS = "effectiveRemoteEventBindings";
    public static final String PROP_THING = "thing";
    public static final String PROP_THINGSHAPE = "thingShape";
    public static final String PROP_THINGPACKAGE = "thingPackage";
    public static final String PROP_EFFECTIVETHINGPACKAGE = "effectiveThingPackage";
    public static final String PROP_THINGTEMPLATE = "thingTemplate";
    public static final String PROP_BASETHINGTEMPLATE = "baseThingTemplate";
    public static final String PROP_THINGS = "things";
    public static final String PROP_THINGSHAPES = "thingShapes";
    public static final String PROP_DATASHAPES = "dataShapes";
    public static final String PROP_THINGPACKAGES = "thingPackages";
    public static final String PROP_THINGTEMPLATES = "thingTemplates";
    public static final String PROP_THINGSHAPEREFERENCES = "thingShapeReferences";
    public static final String PROP_THINGSHAPEREFERENCE = "thingShapeReference";
    public static final String PROP_THINGREFERENCES = "thingReferences";
    public static final String PROP_THINGREFERENCE = "thingReference";
    public static final String PROP_THINGPROPERTIES = "thingProperties";
    public static final String PROP_THINGPROPERTY = "thingProperty";
    public static final String PROP_PROPERTYBINDINGS = "propertyBindings";
    public static final String PROP_PROPERTYBINDING = "propertyBinding";
    public static final String PROP_SERVICEBINDINGS = "serviceBindings";
    public static final String PROP_SERVICEBINDING = "serviceBinding";
    public static final String PROP_REMOTEPROPERTYBINDINGS = "remotePropertyBindings";
    public static final String PROP_REMOTEPROPERTYBINDING = "remotePropertyBinding";
    public static final String PROP_REMOTESERVICEBINDINGS = "remoteServiceBindings";
    public static final String PROP_REMOTESERVICEBINDING = "remoteServiceBinding";
    public static final String PROP_REMOTEEVENTBINDINGS = "remoteEventBindings";
    public static final String PROP_REMOTEEVENTBINDING = "remoteEventBinding";
    public static final String PROP_EFFECTIVEIMPLEMENTEDSHAPES = "effectiveImplementedShapes";
    public static final String PROP_IMPLEMENTEDSHAPES = "implementedShapes";
    public static final String PROP_IMPLEMENTEDSHAPE = "implementedShape";
    public static final String PROP_INCLUDEDSHAPES = "includedShapes";
    public static final String PROP_INCLUDEDSHAPE = "includedShape";
    public static final String PROP_INPUTSHAPE = "inputShape";
    public static final String PROP_OUTPUTSHAPE = "outputShape";
    /**
     * Acronyms are not cased the same way across keys. "iconURL", "imageURL", "contextURI" and
     * "containerID" use capitals, while "jwsUrl", "toUri", "fromUri", "parentId" and "keyId" do
     * not. Since comparison by equals is case-sensitive, a hand-written key such as "iconUrl"
     * would not equal this one.
     */
    public static final String PROP_ICONURL = "iconURL";
    public static final String PROP_DISTANCE = "distance";
    public static final String PROP_LASTUPDATED = "lastUpdated";
    public static final String PROP_RATINGAVERAGE = "ratingAverage";
    public static final String PROP_RATINGCOUNT = "ratingCount";
    public static final String PROP_COMPARISON = "comparison";
    public static final String PROP_BASETYPE = "baseType";
    public static final String PROP_DATASHAPE = "dataShape";
    public static final String PROP_PROPERTIES = "properties";
    public static final String PROP_ISBUCKET = "isBucket";
    public static final String PROP_ISSOURCEBUCKET = "isSourceBucket";
    public static final String PROP_INDEXSOURCES = "indexSources";
    public static final String PROP_ENTRYCOUNT = "entryCount";
    public static final String PROP_TOTALENTRYCOUNT = "totalEntryCount";
    public static final String PROP_BUCKETCOUNT = "bucketCount";
    public static final String PROP_CONTAINEDTHINGS = "containedThings";
    public static final String PROP_CONTAINEDTHINGSHAPES = "containedThingShapes";
    public static final String PROP_ISMULTIROW = "isMultiRow";
    public static final String PROP_FIELDDEFINITIONS = "fieldDefinitions";
    public static final String PROP_FIELDDEFINITION = "fieldDefinition";
    public static final String PROP_PROPERTYDEFINITIONS = "propertyDefinitions";
    public static final String PROP_PROPERTYDEFINITION = "propertyDefinition";
    public static final String PROP_PARAMETERDEFINITION = "parameterDefinition";
    public static final String PROP_PARAMETERDEFINITIONS = "parameterDefinitions";
    public static final String PROP_EVENTDEFINITIONS = "eventDefinitions";
    public static final String PROP_EVENTDEFINITION = "eventDefinition";
    public static final String PROP_SERVICEDEFINITIONS = "serviceDefinitions";
    public static final String PROP_SERVICEDEFINITION = "serviceDefinition";
    public static final String PROP_SERVICEMAPPINGS = "serviceMappings";
    public static final String PROP_SERVICEMAPPING = "serviceMapping";
    public static final String PROP_SERVICEIMPLEMENTATIONS = "serviceImplementations";
    public static final String PROP_SERVICEIMPLEMENTATION = "serviceImplementation";
    public static final String PROP_FUNCTIONDEFINITIONS = "functionDefinitions";
    public static final String PROP_FUNCTIONDEFINITION = "functionDefinition";
    public static final String PROP_ALERTDEFINITIONS = "alertDefinitions";
    public static final String PROP_ALERTDEFINITION = "alertDefinition";
    public static final String PROP_ALERTCONFIGURATIONS = "alertConfigurations";
    public static final String PROP_ALERTATTRIBUTES = "alertAttributes";
    public static final String PROP_INSTANCEPROPERTYDEFINITIONS = "instancePropertyDefinitions";
    public static final String PROP_INSTANCESERVICEDEFINITIONS = "instanceServiceDefinitions";
    public static final String PROP_INSTANCEEVENTDEFINITIONS = "instanceEventDefinitions";
    public static final String PROP_LISTSERVICE = "listService";
    public static final String PROP_QUERYSERVICE = "queryService";
    public static final String PROP_DELETESERVICE = "deleteService";
    public static final String PROP_SUBSCRIPTION = "subscription";
    public static final String PROP_SUBSCRIPTIONS = "subscriptions";
    public static final String PROP_PERMISSIONS = "permissions";
    public static final String PROP_ISTOPLEVELCOLLECTION = "isTopLevelCollection";
    public static final String PROP_ISCOLLECTION = "isCollection";
    public static final String PROP_TIMESTAMP = "timestamp";
    public static final String PROP_TIMESPAN = "timespan";
    public static final String PROP_KEY = "key";
    public static final String PROP_APPLICATIONKEY = "applicationKey";
    public static final String PROP_PIPECOUNT = "pipeCount";
    public static final String PROP_RECONNECTINTERVAL = "reconnectInterval";
    public static final String PROP_USER = "user";
    public static final String PROP_USERS = "users";
    public static final String PROP_MEMBER = "member";
    public static final String PROP_MEMBERS = "members";
    public static final String PROP_RELATEDENTITIES = "relatedEntities";
    public static final String PROP_SESSION = "session";
    public static final String PROP_INSTANCE = "instance";
    public static final String PROP_THREAD = "thread";
    public static final String PROP_SOURCE = "source";
    public static final String PROP_SOURCETYPE = "sourceType";
    public static final String PROP_CONTAINERID = "containerID";
    public static final String PROP_LEVEL = "level";
    public static final String PROP_ORIGIN = "origin";
    public static final String PROP_DESTINATION = "destination";
    public static final String PROP_CHANGEACTION = "changeAction";
    public static final String PROP_CHANGEREASON = "changeReason";
    public static final String PROP_MASHUPTYPE = "mashupType";
    public static final String PROP_MASHUPCONTENT = "mashupContent";
    public static final String PROP_MENUCONTENT = "menuContent";
    public static final String PROP_MENULABEL = "menuLabel";
    public static final String PROP_EFFECTIVEMENU = "effectiveMenu";
    public static final String PROP_MASHUPDEFINITION = "mashupDefinition";
    public static final String PROP_HOMEMASHUP = "homeMashup";
    public static final String PROP_MOBILEMASHUP = "mobileMashup";
    public static final String PROP_EVENTDATA = "eventData";
    public static final String PROP_CATEGORY = "category";
    public static final String PROP_ALERTTYPE = "alertType";
    public static final String PROP_DURATION = "duration";
    public static final String PROP_ACK = "ack";
    public static final String PROP_ACKBY = "ackBy";
    public static final String PROP_ACKTIMESTAMP = "ackTimestamp";
    public static final String PROP_ACTIVE = "active";
    public static final String PROP_CONTENT = "content";
    public static final String PROP_SUBJECT = "subject";
    public static final String PROP_AVATAR = "avatar";
    public static final String PROP_MIMETYPE = "mimeType";
    public static final String PROP_DOCUMENTSTORE = "documentStore";
    public static final String PROP_TITLE = "title";
    public static final String PROP_FROM = "from";
    public static final String PROP_TO = "to";
    public static final String PROP_LINKTYPE = "linkType";
    public static final String PROP_LINKDESTINATION = "linkDestination";
    public static final String PROP_LINKTARGET = "linkTarget";
    public static final String PROP_LINKPRIORITY = "linkPriority";
    public static final String PROP_ISDEFAULT = "isDefault";
    public static final String PROP_ISREMOTE = "isRemote";
    public static final String PROP_ISREADONLY = "isReadOnly";
    public static final String PROP_ISPERSISTENT = "isPersistent";
    public static final String PROP_GROUPREFERENCES = "groupReferences";
    public static final String PROP_IMAGEURL = "imageURL";
    public static final String PROP_JWS_URL = "jwsUrl";
    public static final String PROP_WS_URL = "wsUrl";
    public static final String PROP_HTTP_URL = "httpUrl";
    public static final String PROP_MENUITEMS = "menuItems";
    public static final String PROP_MENUENTRIES = "menuEntries";
    public static final String PROP_KEYWORD = "keyword";
    /**
     * The text "id" is also the value of PROP_API_ID, so both constants refer to one key, and only
     * one of them can appear as a case label in a given switch.
     */
    public static final String PROP_ID = "id";
    public static final String PROP_KEYID = "keyId";
    public static final String PROP_ENTRYID = "entryId";
    public static final String PROP_RATING = "rating";
    public static final String PROP_COMMENTID = "commentId";
    public static final String PROP_WIKICOMMENTID = "wikiCommentId";
    public static final String PROP_BLOGCOMMENTID = "blogCommentId";
    public static final String PROP_BLOGENTRYID = "blogEntryId";
    public static final String PROP_WIKIPAGEID = "wikiPageId";
    public static final String PROP_PARENTCOMMENTID = "parentCommentId";
    public static final String PROP_PARENTBUCKETID = "parentBucketId";
    public static final String PROP_WITHCONTENT = "withContent";
    public static final String PROP_MENUID = "menuId";
    public static final String PROP_PARENTMENUID = "parentMenuId";
    public static final String PROP_COMMENTS = "comments";
    public static final String PROP_COUNT = "count";
    public static final String PROP_DEPTH = "depth";
    public static final String PROP_TAGS = "tags";
    public static final String PROP_TAG = "tag";
    public static final String PROP_ROLES = "roles";
    public static final String PROP_GROUPS = "groups";
    public static final String PROP_ORGANIZATIONS = "organizations";
    public static final String PROP_ORGANIZATIONALUNITS = "organizationalUnits";
    public static final String PROP_PERMITTEDROLES = "permittedRoles";
    public static final String PROP_ROLENAME = "roleName";
    public static final String PROP_PERMISSIONNAME = "permissionName";
    public static final String PROP_PRINCIPALNAME = "principalName";
    public static final String PROP_ISPERMITTED = "isPermitted";
    public static final String PROP_ALLOW = "allow";
    public static final String PROP_RESOURCENAME = "resourceName";
    public static final String PROP_VOCABULARYTERM = "vocabularyTerm";
    public static final String PROP_VOCABULARY = "vocabulary";
    public static final String PROP_ISDYNAMIC = "isDynamic";
    public static final String PROP_LINK = "link";
    public static final String PROP_VALUES = "values";
    public static final String PROP_UPDATES = "updates";
    public static final String PROP_JSON = "json";
    public static final String PROP_SCRIPT = "script";
    public static final String PROP_EVENTNAME = "eventName";
    public static final String PROP_EVENTTIME = "eventTime";
    public static final String PROP_SOURCEPROPERTY = "sourceProperty";
    public static final String PROP_HANDLER = "handler";
    public static final String PROP_ENABLED = "enabled";
    public static final String PROP_AUTOSTART = "autoStart";
    public static final String PROP_STATE = "state";
    public static final String PROP_DEPENDSON = "dependsOn";
    public static final String PROP_FRIENDLYNAME = "friendlyName";
    public static final String PROP_ISRUNNING = "isRunning";
    public static final String PROP_FORMAT = "format";
    public static final String PROP_PRIORITY = "priority";
    public static final String PROP_UPDATERATE = "updateRate";
    public static final String PROP_DATACHANGEEVENTSENABLED = "dataChangeEventsEnabled";
    public static final String PROP_SERVICE = "service";
    public static final String PROP_SCHEDULE = "schedule";
    public static final String PROP_LOCATION = "location";
    public static final String PROP_LATITUDE = "latitude";
    public static final String PROP_LONGITUDE = "longitude";
    public static final String PROP_ELEVATION = "elevation";
    public static final String PROP_UNITS = "units";
    public static final String PROP_START = "start";
    public static final String PROP_END = "end";
    public static final String PROP_CREATED = "created";
    public static final String PROP_PERIOD = "period";
    public static final String PROP_CONTEXT = "context";
    public static final String PROP_PROPERTYNAME = "propertyName";
    public static final String PROP_PROPERTYNAMES = "propertyNames";
    public static final String PROP_SOURCEPROPERTYNAME = "sourcePropertyName";
    public static final String PROP_SOURCENAME = "sourceName";
    public static final String PROP_SOURCETHINGNAME = "sourceThingName";
    public static final String PROP_PUSHTYPE = "pushType";
    public static final String PROP_PUSHTHRESHOLD = "pushThreshold";
    public static final String PROP_FOLDTYPE = "foldType";
    public static final String PROP_ENABLEQUEUE = "enableQueue";
    public static final String PROP_TIMEOUT = "timeout";
    public static final String PROP_STATUS = "status";
    /**
     * The text "message" is also the value of PROP_API_MESSAGE, so the two constants are equal and
     * address the same key.
     */
    public static final String PROP_MESSAGE = "message";
    public static final String PROP_QUERY = "query";
    public static final String PROP_FILTERS = "filters";
    public static final String PROP_SORTS = "sorts";
    public static final String PROP_CONTEXTURI = "contextURI";
    public static final String PROP_FIELDNAME = "fieldName";
    public static final String PROP_FIELDNAMES = "fieldNames";
    public static final String PROP_ISASCENDING = "isAscending";
    public static final String PROP_ISINCLUSIVE = "isInclusive";
    public static final String PROP_ISCASESENSITIVE = "isCaseSensitive";
    public static final String PROP_ISORIGINALSOURCE = "isOriginalSource";
    public static final String PROP_MODE = "mode";
    public static final String PROP_PATTERN = "pattern";
    public static final String PROP_MINIMUM = "minimum";
    public static final String PROP_MAXIMUM = "maximum";
    public static final String PROP_VALUE = "value";
    public static final String PROP_TIME = "time";
    public static final String PROP_QUALITY = "quality";
    public static final String PROP_ALERT = "alert";
    public static final String PROP_UNACK = "unack";
    public static final String PROP_NEWVALUE = "newValue";
    public static final String PROP_OLDVALUE = "oldValue";
    public static final String PROP_EXPRESSION = "expression";
    public static final String PROP_VOCABULARYTERMS = "vocabularyTerms";
    public static final String PROP_FILETYPE = "fileType";
    public static final String PROP_HOST = "host";
    public static final String PROP_PORT = "port";
    public static final String PROP_PROTO = "proto";
    /**
     * The text "keepalive" and, further down, "chunksize" are all lower case, unlike neighbours
     * such as "blockSize" and "maxFileSize". A key built by camel-casing the constant name, such
     * as "keepAlive" or "chunkSize", would not equal these texts.
     */
    public static final String PROP_KEEPALIVE = "keepalive";
    public static final String PROP_TID = "tid";
    /**
     * The text is just "job"; the TRANSFER part of the constant name is not part of the key.
     */
    public static final String PROP_TRANSFER_JOB = "job";
    public static final String PROP_DOWNLOADLINK = "downloadLink";
    public static final String PROP_BLOCKSIZE = "blockSize";
    public static final String PROP_MAXFILESIZE = "maxFileSize";
    public static final String PROP_DATA = "data";
    public static final String PROP_EOF = "eof";
    public static final String PROP_OFFSET = "offset";
    public static final String PROP_MD5 = "md5";
    public static final String PROP_OVERWRITE = "overwrite";
    public static final String PROP_STAGING_DIR = "stagingDir";
    public static final String PROP_NAMEMASK = "nameMask";
    public static final String PROP_SID = "sid";
    public static final String PROP_TOURI = "toUri";
    public static final String PROP_FROMURI = "fromUri";
    public static final String PROP_CHUNKSIZE = "chunksize";
    /**
     * This key and the ones through PROP_PEER_NAME, except PROP_NUMCONNECTS, use snake_case,
     * unlike the camelCase keys elsewhere in this class. Deriving key text from a naming
     * convention instead of using these constants would produce keys that do not match.
     */
    public static final String PROP_IDLE_TIMEOUT = "idle_timeout";
    public static final String PROP_READ_TIMEOUT = "read_timeout";
    /**
     * PROP_NUMCONNECTS and PROP_NUM_CONNECTS hold "numConnects" and "num_connects", which are
     * unequal strings. A value written under one cannot be read back through the other, so reader
     * and writer must use the same constant.
     */
    public static final String PROP_NUMCONNECTS = "numConnects";
    public static final String PROP_NUM_CONNECTS = "num_connects";
    public static final String PROP_START_TIME = "start_time";
    public static final String PROP_STOP_TIME = "stop_time";
    public static final String PROP_PEER_NAME = "peer_name";
    public static final String PROP_COMMAND = "command";
    /**
     * The keys majorVersion, minorVersion, revision, build and schemaVersion are separate from the
     * single "version" key, and this class defines no link between them.
     */
    public static final String PROP_MAJORVERSION = "majorVersion";
    public static final String PROP_MINORVERSION = "minorVersion";
    public static final String PROP_REVISION = "revision";
    public static final String PROP_BUILD = "build";
    public static final String PROP_SCHEMAVERSION = "schemaVersion";

    public static final String PROP_LAST_BACKUP_STATUS = "lastBackupStatus";

    public static final String PROP_RESULT = "result";
    public static final String PROP_RESULTNAME = "resultName";
    public static final String PROP_RESULTTYPE = "resultType";
    public static final String PROP_HANDLERS = "handlers";

    /**
     * INFOTABLE_ELEMENT and ROWS_COLLECTION are the only constants here without the PROP_ prefix.
     * They are ordinary String constants like the others, so a search for PROP_ names alone will
     * not find them.
     */
    public static final String INFOTABLE_ELEMENT = "infoTable";
    public static final String ROWS_COLLECTION = "rows";

    // Parameter names
    public static final String PROP_PARAMETERS = "parameters";
    /**
     * PROP_PARAMETERS and PROP_HEADERS have the same texts as PROP_API_PARAMETERS and
     * PROP_API_HEADERS below, so each pair names one key.
     */
    public static final String PROP_HEADERS = "headers";

    // REST API
    public static final String PROP_URI = "uri";
    public static final String PROP_MESSAGES = "messages";
    /**
     * This constant equals PROP_VERSION, so the note there on shared texts and switch case labels
     * applies to it as well.
     */
    public static final String PROP_API_VERSION = "version";

    /**
     * Of the constants from here to PROP_API_HEADERS, only method, endpointId, code, entityName,
     * characteristic and target have texts found nowhere else in this class. The others repeat
     * existing texts; for example, PROP_API_ID equals PROP_ID and PROP_API_ENTITYTYPE equals
     * PROP_ENTITYTYPE. Choosing the API constant or the plain one does not change which key is
     * meant.
     */
    public static final String PROP_API_METHOD = "method";
    public static final String PROP_API_ENDPOINTID= "endpointId";
    public static final String PROP_API_ID = "id";
    public static final String PROP_API_CODE = "code";
    /**
     * PROP_API_URI and PROP_URI are both "uri". String literals with the same text resolve to one
     * interned object, so even a reference comparison with == finds these two constants equal, not
     * just equals.
     */
    public static final String PROP_API_URI = "uri";
    public static final String PROP_API_MESSAGE = "message";
    public static final String PROP_API_ENTITYTYPE = "entityType";
    public static final String PROP_API_ENTITYNAME = "entityName";
    public static final String PROP_API_CHARACTERISTIC = "characteristic";
    public static final String PROP_API_TARGET = "target";
    public static final String PROP_API_PARAMETERS = "parameters";
    public static final String PROP_API_HEADERS = "headers";

    //ExtensionPackages
    public static final String PROP_WIDGET_PACKAGENAME = "packageName";
    /**
     * This constant has the same text as PROP_VENDOR, so package and general vendor values share
     * one key name.
     */
    public static final String PROP_PACKAGE_VENDOR = "vendor";
    public static final String PROP_PACKAGE_FILE="packageFile";
    public static final String PROP_RELATIVE_INSTALL_LOCATION="relativeInstallLocation";
    /**
     * The text "packageVersion" is distinct from both "version" and "minimumPlatformVersion", so a
     * value stored under either of those is not visible under this key.
     */
    public static final String PROP_PACKAGE_VERSION="packageVersion";
    public static final String PROP_MIN_TWORX_VERSION="minimumBrilaBexVersion";
    public static final String PROP_EXTENSION_MANIFEST = "extensionPackageManifest";

    /**
     * For the thread pool keys in this group, copy the text from the constant rather than from its
     * name. PROP_TASK_COUNT, for instance, holds a text whose first word does not appear in the
     * constant name.
     */
    public static final String PROP_CORE_POOL_SIZE = "corePoolSize";
    public static final String PROP_MAX_POOL_SIZE  = "maxPoolSize";
    public static final String PROP_CURRENT_POOL_SIZE = "curentPoolSize";
    public static final String PROP_ACTIVE_THREADS = "activeThreads";
    public static final String PROP_QUEUE_SIZE = "queueSize";
    public static final String PROP_LARGEST_POOL_SIZE = "largestPoolSize";
    public static final String PROP_TASK_COUNT = "submitedTaskCount";
    /**
     * PROP_COMPLETED_TASK_COUNT and PROP_TASK_COUNT are two independent keys, and this class
     * enforces no relation between the values stored under them.
     */
    public static final String PROP_COMPLETED_TASK_COUNT = "completedTaskCount";


}
