/*
 * Defines the catalogue of value types, each tied to a one-byte code, and sends work on values to
 * the primitive class that matches each type. A code is turned back into a type by scanning the
 * constants. Several switches map a type to a SQL column name, an alert name, a default value, a
 * truth test or a converter. Conversion, XML parsing and stream reading all follow one pattern:
 * pick the primitive class by type, delegate to it, and send any type not listed to the string
 * primitive. Streams carry a type code byte before each value, so writer and reader must agree on
 * the codes in BaseTypeCodes.
 */
package com.brilabex.types;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.TimespanPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;
import com.brilabex.types.primitives.XMLPrimitive;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Each constant passes its byte code to the constructor, and its constant name is the string form
 * used by the type-list methods below.
 */
public enum BaseTypes {
    /**
     * NOTHING uses -1, which is outside BaseTypeCodes; ReadPrimitiveFromStream returns null for it
     * without reading any value bytes.
     */
    NOTHING((byte) -1),
    STRING(BaseTypeCodes.STRING),
    NUMBER(BaseTypeCodes.NUMBER),
    BOOLEAN(BaseTypeCodes.BOOLEAN),
    DATETIME(BaseTypeCodes.DATETIME),
    TIMESPAN(BaseTypeCodes.TIMESPAN),
    INFOTABLE(BaseTypeCodes.INFOTABLE),
    LOCATION(BaseTypeCodes.LOCATION),
    XML(BaseTypeCodes.XML),
    JSON(BaseTypeCodes.JSON),
    QUERY(BaseTypeCodes.QUERY),
    IMAGE(BaseTypeCodes.IMAGE),
    HYPERLINK(BaseTypeCodes.HYPERLINK),
    IMAGELINK(BaseTypeCodes.IMAGELINK),
    PASSWORD(BaseTypeCodes.PASSWORD),
    // these have the same type as a string in the UI so fall through to the
    // same Java as string
    HTML(BaseTypeCodes.HTML),
    TEXT(BaseTypeCodes.TEXT),
    TAGS(BaseTypeCodes.TAGS),
    SCHEDULE(BaseTypeCodes.SCHEDULE),
    VARIANT(BaseTypeCodes.VARIANT),
    GUID(BaseTypeCodes.GUID),
    BLOB(BaseTypeCodes.BLOB),
    INTEGER(BaseTypeCodes.INTEGER),
    THINGNAME(BaseTypeCodes.THINGNAME),
    THINGSHAPENAME(BaseTypeCodes.THINGSHAPENAME),
    THINGTEMPLATENAME(BaseTypeCodes.THINGTEMPLATENAME),
    DATASHAPENAME(BaseTypeCodes.DATASHAPENAME),
    MASHUPNAME(BaseTypeCodes.MASHUPNAME),
    MENUNAME(BaseTypeCodes.MENUNAME),
    BASETYPENAME(BaseTypeCodes.BASETYPENAME),
    USERNAME(BaseTypeCodes.USERNAME),
    GROUPNAME(BaseTypeCodes.GROUPNAME),
	CATEGORYNAME(BaseTypeCodes.CATEGORYNAME),
	STATEDEFINITIONNAME(BaseTypeCodes.STATEDEFINITIONNAME),
    STYLEDEFINITIONNAME(BaseTypeCodes.STYLEDEFINITIONNAME),
    MODELTAGVOCABULARYNAME(BaseTypeCodes.MODELTAGVOCABULARYNAME),
    DATATAGVOCABULARYNAME(BaseTypeCodes.DATATAGVOCABULARYNAME),
    NETWORKNAME(BaseTypeCodes.NETWORKNAME),
    MEDIAENTITYNAME(BaseTypeCodes.MEDIAENTITYNAME),
    APPLICATIONKEYNAME(BaseTypeCodes.APPLICATIONKEYNAME),
    LOCALIZATIONTABLENAME(BaseTypeCodes.LOCALIZATIONTABLENAME),
    ORGANIZATIONNAME(BaseTypeCodes.ORGANIZATIONNAME)
    ;

    /**
     * These codes are written to streams as single bytes, so they must stay unique, must fit the
     * signed byte range of -128 to 127, and must not change once data using them exists. They need
     * not be contiguous: there is no 19 or 103, and the name-style types start at 100.
     */
    static final class BaseTypeCodes {
        static final byte STRING = 0;
        static final byte NUMBER = 1;
        static final byte BOOLEAN = 2;
        static final byte DATETIME = 3;
        static final byte TIMESPAN = 4;
        static final byte INFOTABLE = 5;
        static final byte LOCATION = 6;
        static final byte XML = 7;
        static final byte JSON = 8;
        static final byte QUERY = 9;
        static final byte IMAGE = 10;
        static final byte HYPERLINK = 11;
        static final byte IMAGELINK = 12;
        static final byte PASSWORD = 13;
        static final byte HTML = 14;
        static final byte TEXT = 15;
        static final byte TAGS = 16;
        static final byte SCHEDULE = 17;
        static final byte VARIANT = 18;
        static final byte GUID = 20;
        static final byte BLOB = 21;
        static final byte INTEGER = 22;

        static final byte THINGNAME = 100;
        static final byte THINGSHAPENAME = 101;
        static final byte THINGTEMPLATENAME = 102;
        static final byte DATASHAPENAME = 104;
        static final byte MASHUPNAME = 105;
        static final byte MENUNAME = 106;
        static final byte BASETYPENAME = 107;
        static final byte USERNAME = 108;
        static final byte GROUPNAME = 109;
		static final byte CATEGORYNAME = 110;
		static final byte STATEDEFINITIONNAME =111;
		static final byte STYLEDEFINITIONNAME = 112;
        static final byte MODELTAGVOCABULARYNAME = 113;
        static final byte DATATAGVOCABULARYNAME = 114;
        static final byte NETWORKNAME = 115;
        static final byte MEDIAENTITYNAME = 116;
        static final byte APPLICATIONKEYNAME = 117;
        static final byte LOCALIZATIONTABLENAME = 118;
        static final byte ORGANIZATIONNAME = 119;
    }

    /**
     * Set once by the constructor and read through code(); fromCode and WritePrimitiveToStream
     * both depend on it.
     */
    private byte _code;
    /********************************************************
     * Constructor
     *
     * @param code The byte code for the BaseType
     ********************************************************/
    BaseTypes(byte code) {
        _code = code;
    }

    public byte code() {
        return _code;
    }

    /********************************************************
     * Looks up the BaseType for a byte code.
     *
     * @param code the byte code
     * @return the matching BaseType, or null if none matches
     ********************************************************/
    public static BaseTypes fromCode(byte code) {
        // Linear scan over values(), which builds a new array on each call. Because all codes are
        // distinct, at most one constant can match. An unassigned code such as 19 finds nothing,
        // and the method returns null.
        for (BaseTypes type : BaseTypes.values()) {
            if (type.code() == code) {
                return type;
            }
        }
        return null;
    }

    /**
     * Lists every constant by name in declaration order, so NOTHING comes first. Each call returns
     * a new mutable list, so callers may change it without affecting other callers.
     */
    public static ArrayList<String> GetBaseTypeList() {
        ArrayList<String> alBaseTypes = new ArrayList<String>();
        for (BaseTypes baseType : BaseTypes.values()) {
            alBaseTypes.add(baseType.name());
        }
        return alBaseTypes;
    }

    /**
     * Property types include PASSWORD but leave out NOTHING, VARIANT, TIMESPAN, TAGS, SCHEDULE and
     * most of the name-style types. The list is rebuilt on each call.
     */
    public static ArrayList<String> GetPropertyDefinitionBaseTypeList() {
        ArrayList<String> alBaseTypes = new ArrayList<String>(Arrays.asList(STRING
                .name(), PASSWORD.name(), NUMBER.name(), INTEGER.name(),
                BOOLEAN.name(), DATETIME.name(), INFOTABLE.name(), LOCATION.name(),
                IMAGE.name(), XML.name(), JSON.name(), QUERY.name(), THINGNAME
                .name(), USERNAME.name(), GROUPNAME.name(),HYPERLINK.name(), IMAGELINK.name(),
                MASHUPNAME.name(), MENUNAME.name(),
                HTML.name(), TEXT.name(), GUID.name(), BLOB.name()));
        return alBaseTypes;
    }

    /**
     * Field types extend the property set with THINGSHAPENAME, DATASHAPENAME, THINGTEMPLATENAME,
     * BASETYPENAME, SCHEDULE and TAGS.
     */
    public static ArrayList<String> GetFieldDefinitionBaseTypeList() {
        ArrayList<String> alBaseTypes = new ArrayList<String>(Arrays.asList(STRING
                .name(), PASSWORD.name(), NUMBER.name(), INTEGER.name(),
                BOOLEAN.name(), DATETIME.name(), INFOTABLE.name(), LOCATION.name(),
                IMAGE.name(), XML.name(), JSON.name(), QUERY.name(), THINGNAME
                .name(), USERNAME.name(), GROUPNAME.name(), THINGSHAPENAME
                .name(), DATASHAPENAME.name(), THINGTEMPLATENAME.name(),
                HYPERLINK.name(), IMAGELINK.name(), MASHUPNAME.name(),
                MENUNAME.name(), HTML.name(), BASETYPENAME.name(), TEXT.name(),
                GUID.name(), BLOB.name(), SCHEDULE.name(), TAGS.name()));
        return alBaseTypes;
    }

    /**
     * Parameter types are the field set without PASSWORD and SCHEDULE.
     */
    public static ArrayList<String> GetParameterDefinitionBaseTypeList() {
        ArrayList<String> alBaseTypes = new ArrayList<String>(Arrays.asList(STRING
                .name(), NUMBER.name(), INTEGER.name(),
                BOOLEAN.name(), DATETIME.name(), INFOTABLE.name(), LOCATION.name(),
                IMAGE.name(), XML.name(), JSON.name(), QUERY.name(), THINGNAME
                .name(), USERNAME.name(), GROUPNAME.name(), THINGSHAPENAME
                .name(), DATASHAPENAME.name(), THINGTEMPLATENAME.name(),
                HYPERLINK.name(), IMAGELINK.name(), MASHUPNAME.name(),
                MENUNAME.name(), HTML.name(), BASETYPENAME.name(), TEXT.name(),
                GUID.name(), BLOB.name(), TAGS.name()));
        return alBaseTypes;
    }

    /**
     * Result types are the parameter set with NOTHING appended last, so a service can declare that
     * it returns no value.
     */
    public static ArrayList<String> GetResultTypeBaseTypeList() {
        ArrayList<String> alBaseTypes = new ArrayList<String>(Arrays.asList(STRING
                .name(), NUMBER.name(), INTEGER.name(),
                BOOLEAN.name(), DATETIME.name(), INFOTABLE.name(), LOCATION.name(),
                IMAGE.name(), XML.name(), JSON.name(), QUERY.name(), THINGNAME
                .name(), USERNAME.name(), GROUPNAME.name(), THINGSHAPENAME
                .name(), DATASHAPENAME.name(), THINGTEMPLATENAME.name(),
                HYPERLINK.name(), IMAGELINK.name(), MASHUPNAME.name(),
                MENUNAME.name(), HTML.name(), BASETYPENAME.name(), TEXT.name(),
                GUID.name(), BLOB.name(), TAGS.name(), NOTHING.name()));
        return alBaseTypes;
    }

    /**
     * The result depends entirely on StringUtilities.toCapitalized applied to the constant name,
     * for example "INFOTABLE".
     */
    public static String getCapitalizedName(BaseTypes type) {
        return StringUtilities.toCapitalized(type.name());
    }

    /********************************************************
     * Tells whether the type is a link type.
     *
     * @param type the type to test
     * @return true if it is a link type; false otherwise
     ********************************************************/
    public static boolean isLinkType(BaseTypes type) {
        // Any other type, including null, gives false.
        return type == HYPERLINK || type == IMAGELINK;
    }

    /********************************************************
     * Maps a JDBC type to a BaseType.
     *
     * @param jdbcType the jdbc type
     * @return the matching BaseType, STRING if none matches
     ********************************************************/
    public static BaseTypes JDBCTypeToBaseType(int jdbcType) {
        // Each JDBC type with no case falls to STRING; for example, Types.VARCHAR, Types.CLOB and
        // Types.BINARY all map to STRING. Types.BIGINT maps to INTEGER together with the smaller
        // integer kinds.
        switch (jdbcType) {
            case Types.BOOLEAN:
            case Types.BIT:
                return BOOLEAN;
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return INTEGER;
            case Types.NUMERIC:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
                return NUMBER;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return DATETIME;
            default:
                return STRING;
        }
    }

    public static String getSQLTypeName(BaseTypes baseType) {
        // The empty default leaves the switch, so every unlisted type gets "varchar"; for example,
        // STRING, HTML, TEXT, LOCATION, TAGS, TIMESPAN and PASSWORD all give "varchar". Binary and
        // table-like values go to "blob", and JSON, QUERY and XML go to "text".
        switch (baseType) {
            case NUMBER:
                return "double";
            case INTEGER:
                return "int";
            case BOOLEAN:
                return "boolean";
            case DATETIME:
                return "timestamp";
            case IMAGE:
            case BLOB:
            case INFOTABLE:
            case VARIANT:
                return "blob";
            case QUERY:
            case JSON:
            case XML:
                return "text";
            default:
        }
        return "varchar";
    }

    /********************************************************
     * Creates the default value for a type.
     *
     * @param coreTypeID The ID of the type.
     * @return A primitive containing the default value.
     ********************************************************/
    static public IPrimitiveType GetDefault(BaseTypes coreTypeID) {
        // JSON and QUERY share JSONPrimitive. GUID is built through GUIDPrimitive.getNewGUID
        // instead of a constructor. Every other type, including NOTHING, HTML, TEXT and all
        // name-style types, gets an empty StringPrimitive.
        switch (coreTypeID) {
            case NUMBER:
                return new NumberPrimitive(0.0);
            case INTEGER:
                return new IntegerPrimitive(0);
            case BOOLEAN:
                return new BooleanPrimitive(false);
            case DATETIME:
                return new DatetimePrimitive();
            case IMAGE:
                return new ImagePrimitive();
            case BLOB:
                return new BlobPrimitive();
            case INFOTABLE:
                return new InfoTablePrimitive();
            case VARIANT:
                return new VariantPrimitive();
            case JSON:
            case QUERY:
                return new JSONPrimitive();
            case XML:
                return new XMLPrimitive();
            case TAGS:
                return new TagCollectionPrimitive();
            case TIMESPAN:
                return new TimespanPrimitive();
            case LOCATION:
                return new LocationPrimitive();
            case PASSWORD:
                return new PasswordPrimitive();
            case GUID:
                return GUIDPrimitive.getNewGUID();
            default:
                return new StringPrimitive();
        }
    }

    /********************************************************
     * Gets the alert type name for a type.
     *
     * @param coreTypeID The ID of the type.
     ********************************************************/
    public static String GetAlertTypeName(BaseTypes coreTypeID) {
        // Only six types have a name of their own; every other type, including TIMESPAN and the
        // binary types, is reported as "String".
        switch (coreTypeID) {
            case NUMBER:
                return "Number";
            case INTEGER:
                return "Integer";
            case BOOLEAN:
                return "Boolean";
            case DATETIME:
                return "Datetime";
            case INFOTABLE:
                return "InfoTable";
            case LOCATION:
                return "Location";
            default:
                return "String";
        }
    }

    /********************************************************
     * Gets a boolean value telling whether the primitive has a "true" value or not
     *
     * @param value   to be tested
     * @return boolean
     ********************************************************/
    public static boolean isTrue(IPrimitiveType value) {
        // Every exception is swallowed and ends in false. This includes a null value, a null inner
        // value, and a primitive whose class does not match the base type it reports.
        try {
            switch (value.getBaseType()) {
                case NUMBER:
                    // NaN counts as false, as does 0.0. For example, 2.5 gives true, and 0.0 and
                    // NaN both give false.
                    return (!((NumberPrimitive) value).getValue().isNaN())
                            && ((NumberPrimitive) value).getValue() != 0.0;
                case INTEGER:
                    return ((IntegerPrimitive) value).getValue() == 0 ? false : true;
                case BOOLEAN:
                    return ((BooleanPrimitive) value).getValue();
                case DATETIME:
                    // A datetime at epoch millisecond 0 counts as false; any other instant counts
                    // as true.
                    return ((DatetimePrimitive) value).getValue().getMillis() != 0;
                case IMAGE:
                    return ((ImagePrimitive) value).getValue().length > 0;
                case BLOB:
                    return ((BlobPrimitive) value).getValue().length > 0;
                case INFOTABLE:
                    return ((InfoTablePrimitive) value).getValue().getRowCount() > 0;
                case VARIANT:
                    return ((VariantPrimitive) value).getValue() != null;
                case JSON:
                case QUERY:
                    return ((JSONPrimitive) value).getValue().length() > 0;
                case XML:
                    return ((XMLPrimitive) value).getValue().getDocumentElement() != null;
                case TAGS:
                    return ((TagCollectionPrimitive) value).getValue().size() > 0;
                case TIMESPAN:
                    // A timespan is always false, whatever its value.
                    return false;
                case LOCATION:
                    return ((LocationPrimitive) value).getValue().isDefaultValue() ? false : true;
                case PASSWORD:
                    return ((PasswordPrimitive) value).getValue() != null && ((PasswordPrimitive) value).getValue().length() > 0;
                case GUID:
                    return ((GUIDPrimitive) value).getValue() != null && ((GUIDPrimitive) value).getValue().length() > 0;
                default:
                    // The default branch casts to StringPrimitive, so every string-based type
                    // counts as true only when its text is non-null and non-empty.
                    return ((StringPrimitive) value).getValue() != null && ((StringPrimitive) value).getValue().length() > 0;
            }
        } catch (Exception eParse) {
        }
        return false;
    }

    /********************************************************
     * Converts the given data into the type specified.
     *
     * @param data       The data to convert.
     * @param coreTypeID The desired type for the data.
     * @return The converted data.
     * @throws Exception
     ********************************************************/
    public static Object ConvertToObject(Object data, BaseTypes coreTypeID)
            throws Exception {
        // A null input returns null at once, before any conversion is tried.
        if (data == null)
            return null;

        // Converts through ConvertToPrimitive, then unwraps the primitive into its plain Java
        // value.
        IPrimitiveType value = ConvertToPrimitive(data, coreTypeID);
        if (value != null)
            return value.getValue();
        return null;
    }

    /********************************************************
     * Returns true if the baseType is based on, or extends, StringPrimitive.
     ********************************************************/
    public static boolean isStringBaseType(BaseTypes baseType) {
        // These 16 types are the same ones that GetDefault, ConvertToPrimitive,
        // ConvertXMLToPrimitive and ReadPrimitiveFromStream handle with a class of their own.
        // Every type not listed here falls to StringPrimitive in those switches, so this list must
        // change together with them. NOTHING and all the name-style types count as string-based.
        switch (baseType) {
            case NUMBER:
            case INTEGER:
            case BOOLEAN:
            case DATETIME:
            case IMAGE:
            case BLOB:
            case INFOTABLE:
            case VARIANT:
            case JSON:
            case QUERY:
            case XML:
            case TAGS:
            case TIMESPAN:
            case LOCATION:
            case PASSWORD:
            case GUID:
                return false;
            default:
                return true;
        }
    }

    /********************************************************
     * Returns true if the two baseTypes are compatible with one another.
     ********************************************************/
    public static boolean areCompatible(BaseTypes t1, BaseTypes t2){
        // For example, HTML and TEXT are compatible, because both are string-based. STRING and
        // PASSWORD are not, because PASSWORD is not string-based, and NUMBER and INTEGER are not,
        // because neither is string-based.
        if( t1 == t2 )
            return true;

        // String based types share a representation so they are compatible with each other.
        if( isStringBaseType( t1 ) && isStringBaseType(t2) )
            return true;

        return false;
    }

    /********************************************************
     * Converts the given data into the type specified.
     *
     * @param data       The data to convert.
     * @param coreTypeID The desired type for the data.
     * @return The converted data.
     * @throws Exception
     ********************************************************/
    public static IPrimitiveType ConvertToPrimitive(Object data,
                                                    BaseTypes coreTypeID) throws Exception {
        // A null input returns null, and no exception is thrown.
        if (data == null)
            return null;
        else if (data instanceof IPrimitiveType) {
            // A primitive that already has the requested type is returned as the same instance.
            // Any other primitive is unwrapped, so that its inner value is what the converter
            // sees; for example, an IntegerPrimitive asked for as NUMBER hands its Integer value
            // to NumberPrimitive.convertFromObject.
            if (((IPrimitiveType) data).getBaseType() == coreTypeID)
                return (IPrimitiveType) data;
            else
                data = ((IPrimitiveType) data).getValue();
        }

        try {
            switch (coreTypeID) {
                case NUMBER:
                    return NumberPrimitive.convertFromObject(data);
                case INTEGER:
                    return IntegerPrimitive.convertFromObject(data);
                case BOOLEAN:
                    return BooleanPrimitive.convertFromObject(data);
                case DATETIME:
                    return DatetimePrimitive.convertFromObject(data);
                case IMAGE:
                    return ImagePrimitive.convertFromObject(data);
                case BLOB:
                    return BlobPrimitive.convertFromObject(data);
                case INFOTABLE:
                    return InfoTablePrimitive.convertFromObject(data);
                case VARIANT:
                    return VariantPrimitive.convertFromObject(data);
                case JSON:
                case QUERY:
                    return JSONPrimitive.convertFromObject(data);
                case XML:
                    return XMLPrimitive.convertFromObject(data);
                case TAGS:
                    return TagCollectionPrimitive.convertFromObject(data);
                case TIMESPAN:
                    return TimespanPrimitive.convertFromObject(data);
                case LOCATION:
                    return LocationPrimitive.convertFromObject(data);
                case PASSWORD:
                    return PasswordPrimitive.convertFromObject(data);
                case GUID:
                    return GUIDPrimitive.convertFromObject(data);
                default:
                    return StringPrimitive.convertFromObject(data);
            }
        } catch (Exception eParse) {
            // generateConversionException always throws, so any converter failure reaches the
            // caller as an exception naming the input class and the target type.
            generateConversionException(data, coreTypeID);
        }
        // This line is never reached at run time, because the catch always throws; Java still
        // requires the method to end in a return or a throw.
        return null;
    }

    /********************************************************
     * Reads a base type code followed by the primitive value from the stream.
     *
     * @param dis In the bytestream
     * @return the primitive read, or null for NOTHING
     ********************************************************/
    static public IPrimitiveType ReadPrimitiveFromStream(EnhancedDataInputStream dis) throws Exception {
        try {
            // The type code is read before any value bytes, which mirrors the order used in
            // WritePrimitiveToStream.
            byte baseTypeCode = dis.readByte();

            // A code with no matching type gives null here. The switch then throws a
            // NullPointerException, which the catch below turns into a wrapped exception.
            BaseTypes baseType = BaseTypes.fromCode(baseTypeCode);
            switch (baseType) {
                case NUMBER:
                    return NumberPrimitive.readFromStream(dis);
                case INTEGER:
                    return IntegerPrimitive.readFromStream(dis);
                case BOOLEAN:
                    return BooleanPrimitive.readFromStream(dis);
                case DATETIME:
                    return DatetimePrimitive.readFromStream(dis);
                case IMAGE:
                    return ImagePrimitive.readFromStream(dis);
                case BLOB:
                    return BlobPrimitive.readFromStream(dis);
                case INFOTABLE:
                    return InfoTablePrimitive.readFromStream(dis);
                case VARIANT:
                    return VariantPrimitive.readFromStream(dis);
                case JSON:
                case QUERY:
                    return JSONPrimitive.readFromStream(dis);
                case XML:
                    return XMLPrimitive.readFromStream(dis);
                case TAGS:
                    return TagCollectionPrimitive.readFromStream(dis);
                case TIMESPAN:
                    return TimespanPrimitive.readFromStream(dis);
                case LOCATION:
                    return LocationPrimitive.readFromStream(dis);
                case PASSWORD:
                    return PasswordPrimitive.readFromStream(dis);
                case GUID:
                    return GUIDPrimitive.readFromStream(dis);
                // NOTHING has no value bytes after its code, so nothing more is read.
                case NOTHING:
                    return null;
                default:
                    return StringPrimitive.readFromStream(dis);
            }
        } catch (Exception eParse) {
            // Each failure, from the stream or from an unknown code, is rethrown as a plain
            // Exception that carries only the message of the caught exception.
            throw new Exception("Unable to read primitive value from stream : " + eParse.getMessage());
        }
    }

    /********************************************************
     * Writes the base type code followed by the primitive value to the stream.
     *
     * @param dos      The DataOutputStream to write the data
     * @param value    the primitive to write
     ********************************************************/
    static public void WritePrimitiveToStream(EnhancedDataOutputStream dos, IPrimitiveType value)
            throws Exception {
        // Write the base type so other side knows how to read it.
        dos.writeByte(value.getBaseType().code());
        // The code byte must come before the value's own bytes, because ReadPrimitiveFromStream
        // reads them in that order.
        value.writeToStream(dos);
    }

    /********************************************************
     * This converts a value from an XML  element into a primitive.
     *
     * @param data       The data to convert.
     * @param coreTypeID The desired type for the data.
     * @return The converted data.
     * @throws Exception
     ********************************************************/
    static public IPrimitiveType ConvertXMLToPrimitive(Element data, BaseTypes coreTypeID)
            throws Exception {
        // This uses the same type dispatch as ConvertToPrimitive, but it has no null check and no
        // same-type shortcut; the whole Element is handed to each class's convertFromXML.
        try {
            switch (coreTypeID) {
                case NUMBER:
                    return NumberPrimitive.convertFromXML(data);
                case INTEGER:
                    return IntegerPrimitive.convertFromXML(data);
                case BOOLEAN:
                    return BooleanPrimitive.convertFromXML(data);
                case DATETIME:
                    return DatetimePrimitive.convertFromXML(data);
                case IMAGE:
                    return ImagePrimitive.convertFromXML(data);
                case BLOB:
                    return BlobPrimitive.convertFromXML(data);
                case INFOTABLE:
                    return InfoTablePrimitive.convertFromXML(data);
                case VARIANT:
                    return VariantPrimitive.convertFromXML(data);
                case JSON:
                case QUERY:
                    return JSONPrimitive.convertFromXML(data);
                case XML:
                    return XMLPrimitive.convertFromXML(data);
                case TAGS:
                    return TagCollectionPrimitive.convertFromXML(data);
                case TIMESPAN:
                    return TimespanPrimitive.convertFromXML(data);
                case LOCATION:
                    return LocationPrimitive.convertFromXML(data);
                case PASSWORD:
                    return PasswordPrimitive.convertFromXML(data);
                case GUID:
                    return GUIDPrimitive.convertFromXML(data);
                default:
                    return StringPrimitive.convertFromXML(data);
            }
        } catch (Exception eParse) {
            // The exception message names the runtime class of the Element implementation, not the
            // content of the element.
            generateConversionException(data, coreTypeID);
        }
        return null;
    }

    /**
     * This is the fixed prefix of every conversion failure message.
     */
    private final static String CONVERSION_EXCEPTION = "Unable To Convert From ";

    /**
     * Always throws. For example, a String that fails to become a NUMBER gives the message "Unable
     * To Convert From java.lang.String to NUMBER".
     */
    public static void generateConversionException(Object data, BaseTypes baseType) throws Exception {
        StringBuilder sbMessage = new StringBuilder(CONVERSION_EXCEPTION);
        sbMessage.append(data.getClass().getName());
        sbMessage.append(" to ");
        sbMessage.append(baseType.name());
        throw new Exception(sbMessage.toString());
    }
}
