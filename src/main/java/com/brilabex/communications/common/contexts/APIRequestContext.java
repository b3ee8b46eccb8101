/*
 * Turns a REST API request, given either as a binary wire message or as a URI path plus method,
 * into one context holding entity type, entity name, characteristic, target, headers, parameters
 * and content. It also derives a FunctionType from the method and from which path levels are
 * present. Both initializeFromBinary and initializeFromURI end in initialize, which assigns every
 * field and then classifies the request. writeBinary emits fields in the same order that
 * initializeFromBinary reads them, so the two must change together. Parameter and header accessors
 * convert values on demand, and the content helpers interpret the stored content by its base type.
 */
package com.brilabex.communications.common.contexts;

import static com.brilabex.types.BaseTypes.ConvertToObject;
import static com.brilabex.types.BaseTypes.ConvertToPrimitive;
import static com.brilabex.types.BaseTypes.ConvertXMLToPrimitive;
import static com.brilabex.types.BaseTypes.INFOTABLE;
import static com.brilabex.types.BaseTypes.INTEGER;
import static com.brilabex.types.BaseTypes.NOTHING;
import static com.brilabex.types.BaseTypes.NUMBER;
import static com.brilabex.types.BaseTypes.STRING;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.FunctionType;
import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

//****************************************************************************
// BrilaBex REST API Request Context
//****************************************************************************
public class APIRequestContext extends RequestContext
{
    //****************************************************************************
    // API Properties
    //****************************************************************************
    protected BrilabexEntityTypes _entityType = BrilabexEntityTypes.Unknown;
    /**
     * An empty name means the request has no entity segment. initialize then treats it as a
     * collection-level call (LIST or CREATE) and ignores characteristic and target.
     */
    protected String _entityName = "";
    /**
     * Unknown marks an absent characteristic segment. initialize and toURI then stop at the entity
     * name, so any target is not used.
     */
    protected Characteristic _characteristic = Characteristic.Unknown;
    /**
     * An empty target selects the characteristic-level branch in initialize, where only GET is
     * accepted.
     */
    protected String _target = "";
    /**
     * Filled only by parseEntityType on the URI path. It keeps the raw segment text when it
     * matched no enum constant and _entityType fell back to Unknown.
     */
    protected String _entityTypeName = "";
    /**
     * Filled only by parseCharacteristic. It keeps the raw segment text when that text became
     * Characteristic.Custom.
     */
    protected String _characteristicName = "";
    /**
     * Replaced as a whole by initialize or setHeaders. The empty starting collection lets header
     * lookups run before any initialization.
     */
    protected ValueCollection _headers = new ValueCollection();
    /**
     * Replaced as a whole by initialize or setParameters. On the binary path it holds only the
     * first row of the received parameter table.
     */
    protected ValueCollection _parameters = new ValueCollection();
    /**
     * Null means no content. hasContent, getContentType and every content helper key off this null
     * check.
     */
    protected IPrimitiveType _content = null;
    /**
     * Changed only through setForceWrites. None of the parsing or serializing methods here read or
     * write it.
     */
    protected Boolean _forceWrites = false;
    
    // This is computed by the API from the Entity/Characteristic/Target and the Method, it is not part of the initial request
    protected FunctionType _functionType = FunctionType.NONE;
    
    //****************************************************************************
    // Initialize From Binary Content
    //****************************************************************************
    @Override
    public void initializeFromBinary(byte[] message) throws Exception
    {
        // Parse Binary Header Section
        EnhancedDataInputStream dis = new EnhancedDataInputStream(new FastByteArrayInputStream(message));
        
        // Make sure protocol version is supported
        byte version = dis.readByte();
        // The first byte is the protocol version, and only 1 is accepted, matching the byte
        // writeBinary writes first. The stream is closed before each throw so a rejected message
        // releases it.
        if (version != 1)
        { 
            // This reader supports protocol version 1
            dis.close();
            throw new InvalidRequestException("Invalid Protocol Version [" + version + "]",StatusCode.STATUS_INVALID_PROTOCOL_VERSION);
        }
        
        // Pull request info
        Method method = Method.fromCode(dis.readByte());
        // After the method byte come three ints in fixed order: request id, endpoint id, session
        // id. Swapping any of them would silently mix up ids, because all three are plain ints.
        setRequestId(dis.readInt());
        setEndpointId(dis.readInt());
        setSessionId(dis.readInt());
        
        // This parser only handles single messages
        byte isMultipart = dis.readByte();
        // A nonzero multipart flag ends parsing with a plain Exception rather than an
        // InvalidRequestException, so it carries no StatusCode.
        if (isMultipart != 0)
        {
            dis.close();
            throw new Exception("Context Cannot Accept Multipart Messages");
        }
        
        // Pull Entity Information
        byte entityTypeCode = dis.readByte();
        BrilabexEntityTypes entityType;
        try
        {
            // A code that fromCode rejects becomes an InvalidRequestException with
            // STATUS_NOT_ACCEPTABLE, and the bad code is kept in the message.
            entityType = BrilabexEntityTypes.fromCode(entityTypeCode);
        }
        catch(Exception eDecode)
        {
            dis.close();
            throw new InvalidRequestException("Invalid Entity Type Code Received : [" + entityTypeCode + "]",StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
        // An empty name read here steers initialize to a collection-level function, the same way a
        // short URI does.
        String entityName = dis.readUTF8();
        
        // Pull Characteristic Information
        byte characteristicCode = dis.readByte();
        Characteristic characteristic;
        try
        {
            // The characteristic code is decoded like the entity code. Unlike the URI path, an
            // unknown code is rejected here rather than mapped to Custom.
            characteristic = Characteristic.fromCode(characteristicCode);
        }
        catch(Exception eDecode)
        {
            dis.close();
            throw new InvalidRequestException("Invalid Characteristic Code Received : [" + characteristicCode + "]",StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
        // Pull Target Information
        String target = dis.readUTF8();
        
        // Pull Headers
        ValueCollection vcHeaders = new ValueCollection();
        // The count is a signed byte, so it ranges from -128 to 127. A negative value fails the
        // loop test at once and no headers are read.
        byte headerCount = dis.readByte();
        int header = 0;
        for(header = 0; header < headerCount; header++)
        {
            String headerName = dis.readUTF8();
            String headerValue = dis.readUTF8();
            // Header values always arrive as StringPrimitive, whatever type they had before
            // writeBinary turned them into strings. Typed getters convert them back on demand.
            vcHeaders.put(headerName,new StringPrimitive(headerValue));
        }
        
        
        // Pull Parameters
        ValueCollection vcParameters = new ValueCollection();
        try
        {
            // Reads one typed primitive, a type code followed by its value, and converts it to an
            // InfoTable. Any failure is swallowed below, so a malformed parameter section still
            // yields a request with empty parameters instead of an error.
            InfoTable itParameters = (InfoTable)BaseTypes.ConvertToObject(BaseTypes.ReadPrimitiveFromStream(dis),INFOTABLE);
            if(itParameters != null && itParameters.getRowCount() > 0)
            {
                // Only the first row becomes the parameter set. Extra rows are dropped, and a null
                // or zero-row table leaves the empty collection in place.
                vcParameters = itParameters.getFirstRow();
            }
        }
        catch(Exception eParseContent)
        {
            // ignore any errors, we'll just move on with the parameters we have
        }
        
        // No content for entry request
        dis.close();
        // Binary requests never carry content, so content is passed as null. The method decoded
        // earlier goes through the same classification as a URI request.
        initialize(entityType,entityName,characteristic,target,method,vcParameters,vcHeaders,null);
    }
    
    //****************************************************************************
    // Initialize From URI
    //****************************************************************************
    public void initializeFromURI(String uri,String method,ValueCollection requestParameters,ValueCollection requestHeaders,IPrimitiveType content) throws Exception
    {
        // Maps the method text through RESTAPIConstants.getMethod, then follows the Method
        // overload, so both entry points share one parsing path.
        initializeFromURI(uri,RESTAPIConstants.getMethod(method),requestParameters,requestHeaders,content);
    }
    
    //****************************************************************************
    // Convert To URI
    //****************************************************************************
    public String toURI()
    {
        // Builds the path from the current fields, which is why initialize can call it in its
        // error messages after assigning them.
        return toURI(_entityType,_entityName,_characteristic,_target);
    }
    
    /**
     * Emits "/Type/Name/Characteristic/Target/" with a trailing slash and stops at the first
     * absent level. For example, type T, name "Pump1", characteristic Unknown and target "Speed"
     * give "/T/Pump1/": the target is skipped because the characteristic is absent. The entity
     * type is always written, so an unknown type gives "/Unknown/". A Custom characteristic is
     * written as "Custom", not the text kept in _characteristicName.
     */
    public String toURI(BrilabexEntityTypes entityType,String entityName,Characteristic characteristic,String target)
    {
        StringBuilder sbURL = new StringBuilder();
        sbURL.append("/");
        sbURL.append(entityType.name());
        sbURL.append("/");
        
        if(StringUtilities.isNonEmpty(entityName))
        {
            // Add Entity Name
            sbURL.append(entityName);
            sbURL.append("/");
            
            if(characteristic != Characteristic.Unknown)
            {
                sbURL.append(characteristic.name());
                sbURL.append("/");
                
                if(StringUtilities.isNonEmpty(target))
                {
                    // Add Target
                    sbURL.append(target);
                    sbURL.append("/");
                }
            }
        }
        
        return sbURL.toString();
    }
        
    //****************************************************************************
    // Initialize From Concrete Entries
    //****************************************************************************
    public void initialize(BrilabexEntityTypes entityType,
                            String entityName,
                            Characteristic characteristic,
                            String target,
                            Method method,
                            ValueCollection requestParameters,
                            ValueCollection requestHeaders,
                            IPrimitiveType content) throws Exception
    {
        // All fields are assigned before classification. This lets toURI in the exception messages
        // describe the rejected request, and it leaves those fields set even when a method is
        // refused.
        _method = method;
        _entityType = entityType;
        _entityName = entityName;
        _characteristic = characteristic;
        _target = target;
        _parameters = requestParameters;
        _headers = requestHeaders;
        _content = content;
        
        // Set Function Type based on entity/characteristic/target
        if(StringUtilities.isNonEmpty(entityName))
        {
            if(characteristic != Characteristic.Unknown)
            {
                if(StringUtilities.isNonEmpty(target))
                {
                    // Property|Service|Event target specific function
                    
                    // Determine FunctionType
                    if(_method == Method.GET)
                    {
                        _functionType = FunctionType.QUERY;
                    }
                    else if(_method == Method.PUT)
                    {
                        // PUT on a service target means a call rather than a value update, so it
                        // maps to INVOKE. On any other characteristic it maps to WRITE.
                        if(_characteristic == Characteristic.Services)
                        {
                            _functionType = FunctionType.INVOKE;
                        }
                        else
                        {
                            _functionType = FunctionType.WRITE;
                        }
                    }
                    else if(_method == Method.POST)
                    {
                        // POST maps to INVOKE for every characteristic, including property and
                        // event targets.
                        _functionType = FunctionType.INVOKE;
                    }
                    else if(_method == Method.DELETE)
                    {
                        _functionType = FunctionType.DELETE;
                    }
                }
                else
                {
                    // Properties|Services|Events characteristic function
                    
                    // Determine FunctionType
                    if(_method == Method.GET)
                    {
                        // A characteristic without a target can only be listed. Every other method
                        // is refused with STATUS_METHOD_NOT_ALLOWED.
                        _functionType = FunctionType.LIST;
                    }
                    else
                    {
                        throw new InvalidRequestException("Invalid API Request: url [" + toURI() + "] method [" + _method + "]",StatusCode.STATUS_METHOD_NOT_ALLOWED);
                    }
                }
            }
            else
            {
                // Entity Specific Function
                
                // Determine FunctionType
                if(_method == Method.GET)
                {
                    // On a named entity with no characteristic, GET reads, PUT updates and DELETE
                    // deletes. POST and any other method are refused with 405.
                    _functionType = FunctionType.READ;
                }
                else if(_method == Method.PUT)
                {
                    _functionType = FunctionType.UPDATE;
                }
                else if(_method == Method.DELETE)
                {
                    _functionType = FunctionType.DELETE;
                }
                else
                {
                    throw new InvalidRequestException("Invalid API Request: url [" + toURI() + "] method [" + _method + "]",StatusCode.STATUS_METHOD_NOT_ALLOWED);
                }
            } 
        }
        else
        {
            // Entity based function
            
            // Determine FunctionType
            if(_method == Method.GET)
            {
                // Without an entity name, GET lists and PUT creates. POST is refused here even
                // though it is accepted at target level.
                _functionType = FunctionType.LIST;
            }
            else if(_method == Method.PUT)
            {
                _functionType = FunctionType.CREATE;
            }
            else
            {
                throw new InvalidRequestException("Invalid API Request: url [" + toURI() + "] method [" + _method + "]",StatusCode.STATUS_METHOD_NOT_ALLOWED);
            }
        }        
    }
    
    //****************************************************************************
    // Initialize From URI Elements
    //****************************************************************************
    public void initializeFromURI(String uri,Method method,ValueCollection requestParameters,ValueCollection requestHeaders,IPrimitiveType content) throws Exception
    {
        // Entries will be stored here
        BrilabexEntityTypes entityType = BrilabexEntityTypes.Unknown;
        // These defaults make an empty URI reach initialize with no entity name, so GET becomes
        // LIST and PUT becomes CREATE.
        String entityName = "";
        Characteristic characteristic = Characteristic.Unknown;
        String target = "";
        
        // Read request info
        if(StringUtilities.isNonEmpty(uri))
        {
            // URL specified
            String sRequestInfo[] = RESTAPIConstants.splitURI(uri);

            // Make sure we can understand this request
            switch(sRequestInfo.length)
            {
            // Fewer than three entries means no entity type segment, and the request is refused
            // with STATUS_METHOD_NOT_ALLOWED before initialize runs.
            case 0:
            case 1:
            case 2:
                throw new InvalidRequestException("Invalid API Request: url [" + uri + "] method [" + method + "]",StatusCode.STATUS_METHOD_NOT_ALLOWED);
                
            case 3:
                
                // Each segment is URL-decoded with UTF-8 before parsing. For example, "Pump%201"
                // becomes "Pump 1", and a '+' also decodes to a space.
                entityType = parseEntityType(URLDecoder.decode(sRequestInfo[2],"UTF-8"));
                break;

            case 4:
                
                entityType = parseEntityType(URLDecoder.decode(sRequestInfo[2],"UTF-8"));
                entityName = URLDecoder.decode(sRequestInfo[3],"UTF-8");
                break;
                
            case 5:
                
                entityType = parseEntityType(URLDecoder.decode(sRequestInfo[2],"UTF-8"));
                entityName = URLDecoder.decode(sRequestInfo[3],"UTF-8");
                characteristic = parseCharacteristic(URLDecoder.decode(sRequestInfo[4],"UTF-8"));
                break;
                
            // Six or more entries fill all four levels. Entries after index 5 are ignored, so
            // extra path segments do not cause an error.
            default:
                
                entityType = parseEntityType(URLDecoder.decode(sRequestInfo[2],"UTF-8"));
                entityName = URLDecoder.decode(sRequestInfo[3],"UTF-8");
                characteristic = parseCharacteristic(URLDecoder.decode(sRequestInfo[4],"UTF-8"));
                target = URLDecoder.decode(sRequestInfo[5],"UTF-8");
                break;
            }
        }
        // The caller's method, parameters, headers and content are passed through unchanged, and
        // only the path-derived fields come from parsing.
        initialize(entityType,entityName,characteristic,target,method,requestParameters,requestHeaders,content);
    }
    
    //****************************************************************************
    // Parse Entity Type
    //****************************************************************************
    protected BrilabexEntityTypes parseEntityType(String value) throws Exception
    {
        BrilabexEntityTypes entityType;
        try
        {
            // valueOf needs an exact, case-sensitive match of the constant name. A mismatch or
            // null throws, and the catch turns that into Unknown.
            entityType = BrilabexEntityTypes.valueOf(value);
            setEntityTypeName(entityType.name());
        }
        catch(Exception eDecode)
        {
            entityType = BrilabexEntityTypes.Unknown;
            // Keeps the raw text so callers can still see which type was requested, even though
            // the enum value is Unknown and initialize continues normally.
            setEntityTypeName(value);
        }
        return entityType;
    }
    
    //****************************************************************************
    // Parse Characteristic
    //****************************************************************************
    protected Characteristic parseCharacteristic(String value) throws Exception
    {
        Characteristic characteristic;
        try
        {
            // The same exact-name match as parseEntityType, but a miss becomes Custom rather than
            // Unknown. The segment therefore still counts as a present characteristic in
            // initialize and toURI.
            characteristic = Characteristic.valueOf(value);
            setCharacteristicName(characteristic.name());
        }
        catch(Exception eDecode)
        {
            // For example, a segment "Foo" that names no constant yields Custom with
            // _characteristicName "Foo". With no target and GET, that request becomes LIST.
            characteristic = Characteristic.Custom;
            setCharacteristicName(value);
        }
        return characteristic;
    }
    
    //****************************************************************************
    // Properties
    //****************************************************************************
    public String getEntityTypeName()
    {
        return _entityTypeName;
    }
    public void setEntityTypeName(String value)
    {
        this._entityTypeName = value;
    }
    
    public String getCharacteristicName()
    {
        return _characteristicName;
    }
    public void setCharacteristicName(String value)
    {
        this._characteristicName = value;
    }
    
    public BrilabexEntityTypes getEntityType()
    {
        return _entityType;
    }
    /**
     * This setter and the other entity setters below change fields without recomputing
     * _functionType. Only initialize keeps the function consistent with them.
     */
    public void setEntityType(BrilabexEntityTypes value)
    {
        this._entityType = value;
    }
    
    public String getEntityName()
    {
        return _entityName;
    }
    public void setEntityName(String value)
    {
        this._entityName = value;
    }
    
    public Characteristic getCharacteristic()
    {
        return _characteristic;
    }
    public void setCharacteristic(Characteristic value)
    {
        this._characteristic = value;
    }

    public String getTarget()
    {
        return _target;
    }
    public void setTarget(String value)
    {
        this._target = value;
    }
    
    /**
     * Returns NONE until initialize assigns a function, and it also stays NONE for a target-level
     * method that no branch matches.
     */
    public FunctionType getFunctionType()
    {
        return _functionType;
    }
    
    //****************************************************************************
    // Content
    //****************************************************************************
    public IPrimitiveType getContent()
    {
        return _content;
    }
    public void setContent(IPrimitiveType value)
    {
        _content = value;
    }
    public boolean hasContent()
    {
        return (_content != null);
    }
    public BaseTypes getContentType()
    {
        // Returns NOTHING when there is no content, so callers can compare content types without a
        // null check.
        if(hasContent())
        {
            return getContent().getBaseType();
        }
        return BaseTypes.NOTHING;
    }
    
    //****************************************************************************
    // XML Stuff
    //****************************************************************************
    public Document getXMLInput()
    {
        // The cast assumes XML content holds a Document. Any other content type, or no content,
        // yields null.
        if(hasContent() && getContentType() == BaseTypes.XML)
        {
            return (Document)getContent().getValue();
        }
        return null;
    }
    
    //****************************************************************************
    // JSON Stuff
    //****************************************************************************
    public JSONObject getJSONInput()
    {
        // The cast assumes JSON content holds a JSONObject. Any other content type, or no content,
        // yields null.
        if(hasContent() && getContentType() == BaseTypes.JSON)
        {
            return (JSONObject)getContent().getValue();
        }
        return null;
    }
    
    //****************************************************************************
    // Binary Stuff
    //****************************************************************************
    public byte[] getBinaryContent()
    {
        // IMAGE and BLOB content are both returned as raw bytes. Every other type yields null.
        if(hasContent() && (getContentType() == BaseTypes.IMAGE || getContentType() == BaseTypes.BLOB))
        {
            return (byte[])getContent().getValue();
        }
        return null;
    }
    
    //****************************************************************************
    // Parameter Methods   
    //****************************************************************************
    // Getters
    public ValueCollection getParameters()
    {
        return _parameters;
    }
    
    public void setParameters(ValueCollection parameters)
    {
        this._parameters = parameters;
    }
    
    public IPrimitiveType getParameter(String name)
    {
        return getParameters().get(name);
    }
    
    /**
     * Returns null both when the parameter is missing and when conversion fails, so use
     * hasParameter to tell the two apart.
     */
    public IPrimitiveType getTypedParameter(String name,BaseTypes baseType) throws Exception
    {
        IPrimitiveType rawValue = getParameter(name);
        if(rawValue != null)
        {
            IPrimitiveType pValue = null;
            try
            {
                pValue = ConvertToPrimitive(rawValue,baseType);
            }
            catch(Exception e)
            {
                // just return null if we can't convert to the specified type
                pValue = null;
            }
            return pValue;
        }
        return null;
    }
    
    //****************************************************************************
    // Helper Functions
    //****************************************************************************    
    public Boolean getBooleanParameter(String name)
    {
        // Unlike the integer, double and string variants, whose default is null, a missing or
        // unconvertible boolean defaults to false.
        return getBooleanParameter(name, false);
    }
    
    public Integer getIntegerParameter(String name)
    {
        return getIntegerParameter(name, null);
    }
    
    public Double getDoubleParameter(String name)
    {
        return getDoubleParameter(name,null);
    }
    
    public String getStringParameter(String name)
    {
        return getStringParameter(name,null);
    }
    
    public boolean hasParameter(String name)
    {
        return (getParameters().containsKey(name));
    }
    
    /**
     * The cast sits inside the try, so a ClassCastException, like a failed conversion, returns
     * defaultValue instead of propagating.
     */
    public Integer getIntegerParameter(String name,Integer defaultValue)
    {
        Object rawValue = getParameter(name);
        if(rawValue != null)
        {
            try
            {
                return (Integer)ConvertToObject(rawValue,INTEGER);
            }
            catch(Exception e)
            {
                // just return default value if we can't convert to the specified type
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    /**
     * Follows the same pattern as the integer variant. Only a present, convertible value overrides
     * defaultValue.
     */
    public Boolean getBooleanParameter(String name,Boolean defaultValue)
    {
        Object rawValue = getParameter(name);
        if(rawValue != null)
        {
            try
            {
                return (Boolean)ConvertToObject(rawValue,BaseTypes.BOOLEAN);
            }
            catch(Exception e)
            {
                // just return defaultValue  if we can't convert to the specified type
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    public Double getDoubleParameter(String name,Double defaultValue)
    {
        Object rawValue = getParameter(name);
        if(rawValue != null)
        {
            try
            {
                return (Double)ConvertToObject(rawValue,NUMBER);
            }
            catch(Exception e)
            {
                // just return defaultValue if we can't convert to the specified type
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    public String getStringParameter(String name,String defaultValue)
    {
        Object rawValue = getParameter(name);
        if(rawValue != null)
        {
            try
            {
                return (String)ConvertToObject(rawValue,STRING);
            }
            catch(Exception e)
            {
                // just return defaultValue  if we can't convert to the specified type
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    //****************************************************************************
    // Get Parameter from content
    //****************************************************************************
    public Object getContentParameter(String name)
    {
        if(hasContent())
        {
            // JSON lookups use opt, which gives null for a missing key. XML lookups search under
            // the document root element through XMLUtilities. Other content types fall through to
            // null.
            if(getContentType() == BaseTypes.JSON)
            {
                // Return JSON values
                return ((JSONObject)_content.getValue()).opt(name);
            }
            else if(getContentType() == BaseTypes.XML)
            {
                // Return XML values
                return XMLUtilities.getChildElementByTagName(((Document)_content.getValue()).getDocumentElement(),name);
            }
        }
        
        return null;
    }
    
    /**
     * Converts by the runtime class of the looked-up value: an XML Element, an IPrimitiveType, or
     * any other raw JSON value. Unlike the parameter and header getters, conversion errors here
     * reach the caller.
     */
    public IPrimitiveType getTypedContentParameter(String name,BaseTypes baseType) throws Exception
    {
        Object data = getContentParameter(name);
        if(data != null)
        {
            // We got something, lets try to map it
            IPrimitiveType p = null;
            if(data instanceof Element)
            {
                // Convert XML Data
                p = ConvertXMLToPrimitive((Element)data,baseType);
            }
            else if(data instanceof IPrimitiveType)
            {
                // Convert Primitive Data
                p = ConvertToPrimitive((IPrimitiveType)data,baseType);
            }
            else
            {
                // Attempt JSON Conversion
                p = ConvertToPrimitive(data,baseType);
            }
            return p;
        }
        return null;
    }
    
    //****************************************************************************
    // Header Methods
    //****************************************************************************
    
    // Getters
    public ValueCollection getHeaders()
    {
        return _headers;
    }
    
    public void setHeaders(ValueCollection values)
    {
        this._headers = values;
    }
    
    public IPrimitiveType getHeader(String name)
    {
        // Reads _headers directly rather than through getHeaders. The effect is the same unless a
        // subclass overrides getHeaders.
        return _headers.get(name);
    }
    
    /**
     * Mirrors getTypedParameter: a missing header and a failed conversion both yield null.
     */
    public IPrimitiveType getTypedHeader(String name,BaseTypes baseType)
    {
        IPrimitiveType rawValue = getHeader(name);
        if(rawValue != null)
        {
            IPrimitiveType pValue = null;
            try
            {
                pValue = ConvertToPrimitive(rawValue,baseType);
            }
            catch(Exception e)
            {
                // just return null if we can't convert to the specified type
                pValue = null;
            }
            return pValue;
        }
        return null;
    }
    
    //****************************************************************************
    // Header Helper Functions
    //****************************************************************************    
    public Boolean getBooleanHeader(String name)
    {
        // As with parameters, the boolean variant defaults to false and the other types default to
        // null.
        return getBooleanHeader(name, false);
    }
    
    public Integer getIntegerHeader(String name)
    {
        return getIntegerHeader(name, null);
    }
    
    public Double getDoubleHeader(String name)
    {
        return getDoubleHeader(name,null);
    }
    
    public String getStringHeader(String name)
    {
        return getStringHeader(name,null);
    }
    
    public boolean hasHeader(String name)
    {
        return (getHeaders().containsKey(name));
    }
    
    /**
     * Works like getIntegerParameter but reads headers. Conversion or cast failures return
     * defaultValue.
     */
    public Integer getIntegerHeader(String name,Integer defaultValue)
    {
        Object rawValue = getHeader(name);
        if(rawValue != null)
        {
            try
            {
                return (Integer)ConvertToObject(rawValue,INTEGER);
            }
            catch(Exception e)
            {
                // just return default value if we can't convert to the specified type
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    public Boolean getBooleanHeader(String name,Boolean defaultValue)
    {
        Object rawValue = getHeader(name);
        if(rawValue != null)
        {
            try
            {
                return (Boolean)ConvertToObject(rawValue,BaseTypes.BOOLEAN);
            }
            catch(Exception e)
            {
                // just return defaultValue  if we can't convert to the specified type
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    public Double getDoubleHeader(String name,Double defaultValue)
    {
        Object rawValue = getHeader(name);
        if(rawValue != null)
        {
            try
            {
                return (Double)ConvertToObject(rawValue,NUMBER);
            }
            catch(Exception e)
            {
                // just return defaultValue if we can't convert to the specified type
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    public String getStringHeader(String name,String defaultValue)
    {
        Object rawValue = getHeader(name);
        if(rawValue != null)
        {
            try
            {
                return (String)ConvertToObject(rawValue,STRING);
            }
            catch(Exception e)
            {
                // just return defaultValue  if we can't convert to the specified type
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    // Getters/Setters
    public void setForceWrites(boolean value)
    {
        this._forceWrites = value;
    }
    
    public Boolean isForceWrites()
    {
        return this._forceWrites;
    }
    
    //****************************************************************************
    // Write Binary Request Context to Stream
    //****************************************************************************
    @Override
    public void writeBinary(EnhancedDataOutputStream dos) throws Exception
    {        
        // Set Version to protocol 1
        dos.writeByte((byte)1);
        
        // Write Method
        dos.writeByte(getMethod().code());
        
        // Write Request Id
        dos.writeInt(getRequestId());
        
        // Write Endpoint Id
        dos.writeInt(getEndpointId());
        
        // Write Session Id
        dos.writeInt(getSessionId());
        
        // Write Is Multipart Message
        dos.writeByte((byte)0);

        // Write Entity Type
        dos.writeByte(getEntityType().code());
        
        // Write Entity Name
        dos.writeUTF8(getEntityName());
        
        // Write Characteristic
        dos.writeByte(getCharacteristic().code());
        
        // Write Target
        dos.writeUTF8(getTarget());
        
        // Write Headers
        dos.writeByte((byte)getHeaders().size());
        // Each header is written as two UTF-8 strings, name then value, in keySet order. Values
        // pass through getStringValue, which is why the reader rebuilds them as StringPrimitive.
        for(String headerName : getHeaders().keySet())
        {
            dos.writeUTF8(headerName);
            dos.writeUTF8(getHeader(headerName).getStringValue());
        }
        
        // Write Request Info As Parameters
        if(getParameters().size() > 0)
        {
            // The type code comes first so the reader's ReadPrimitiveFromStream can decode the
            // table that follows.
            dos.writeByte(INFOTABLE.code());
            getParameters().toInfoTable().writeToStream(dos);
        }
        else
        {
            // NOTHING marks an empty parameter set. Content is never serialized after it, which
            // matches the reader passing null content.
            dos.writeByte(NOTHING.code());
        }
        
        // No binary content for request
        dos.flush();
    }
    
    //****************************************************************************
    // String Version of this class
    //****************************************************************************
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[ ");
        buffer.append("method = ");
        buffer.append(getMethod().name());
        buffer.append(", action = ");
        // Includes the derived function type under the label "action". Headers, parameters and
        // content are left out of the string.
        buffer.append(getFunctionType());
        buffer.append(", entityType = ");
        buffer.append(getEntityType());
        buffer.append(", entityName = ");
        buffer.append(getEntityName());
        buffer.append(", characteristic = ");
        buffer.append(getCharacteristic());
        buffer.append(", target = ");
        buffer.append(getTarget());
        buffer.append(" ]");
        return buffer.toString();
    }
    
    //****************************************************************************
    // Content Mapping Helpers
    //****************************************************************************
    // Map data as an InfoTable
    //****************************************************************************
    public InfoTable getContentAsInfoTable() throws Exception
    {
        // Parse the request data into the InfoTable
        InfoTable it = null;
        // Returns null with no content or with a content type other than JSON, XML or INFOTABLE.
        // JSON and XML are parsed into a new table on every call.
        if(hasContent())
        {
            if(getContentType() == BaseTypes.JSON)
            {
                it = InfoTable.fromJSON((JSONObject)getContent().getValue());
            }
            else if(getContentType() == BaseTypes.XML)
            {
                it = InfoTable.fromXML(((Document)getContent().getValue()).getDocumentElement());
            }
            else if(getContentType() == BaseTypes.INFOTABLE)
            {
                // The cast returns the same InfoTable object stored in the content, so changes to
                // it are visible through getContent.
                it = (InfoTable)getContent().getValue();
            }
        }
        return it;
    }
    
    //****************************************************************************
    // Map data as an ValueCollection
    //****************************************************************************
    public ValueCollection getContentAsValueCollection(DataShapeDefinition dataShape) throws Exception
    {
        // Parse the request data into the ValueCollection
        ValueCollection values = null;
        // dataShape guides typing only for JSON and XML. INFOTABLE content ignores it and returns
        // its first row as it stands.
        if(hasContent())
        {
            if(getContentType() == BaseTypes.JSON)
            {
                values = ValueCollection.fromJSONTyped((JSONObject)getContent().getValue(),dataShape);
            }
            else if(getContentType() == BaseTypes.XML)
            {
                values = ValueCollection.fromXMLTyped(((Document)getContent().getValue()).getDocumentElement(),dataShape);
            }
            else if(getContentType() == BaseTypes.INFOTABLE)
            {
                InfoTable data = (InfoTable)getContent().getValue();
                // An empty table falls through and yields null, the same result as no content or
                // an unsupported type.
                if(data.getRowCount() > 0)
                {
                    return data.getFirstRow();
                }
            }
        }
        return values;
    }
}
