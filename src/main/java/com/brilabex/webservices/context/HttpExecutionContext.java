/*
 * Wraps one servlet request and response. The constructor copies request parameters and headers
 * into the inherited request context, and checks the entity, characteristic and target names and
 * the response MIME type. It then maps the response MIME type to a ResponseType and the request
 * MIME type to a RequestType. For update, create, invoke and write functions it also parses the
 * body as XML, JSON or bytes, into a named parameter or the request content. Output goes through a
 * writer or buffered stream created on first use, and commitResponse flushes and closes whichever
 * exists unless the request was marked redirected.
 */
package com.brilabex.webservices.context;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.XMLPrimitive;
import com.brilabex.webservices.utils.ServletUtilities;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;

/**
 * An HttpExecutionContext is associated with a single HTTP request that comes into the servlet.  It gives access to
 * the request's parameters, headers and content, and to the response used to write a result back to the calling client.
 */
public class HttpExecutionContext extends GenericExecutionContext {
	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(HttpExecutionContext.class);

    /**
     * This enum is used to define the response MIME type
     */
    public enum ResponseType {
        /**
         * Default response MIME type
         */
        HTML,
        /**
         * XML format
         */
        XML,
        /**
         * JSON format
         */
        JSON,
        /**
         * COMPRESSEDJSON format
         */
        COMPRESSEDJSON,
        /**
         * CSV format
         */
        CSV,
        /**
         * BINARY format
         */
        BINARY
    }
    
    /**
     * This enum is used to define the request mime type
     */
    public enum RequestType {
        /**
         * Default Request MIME type
         */
        HTML,
        /**
         * XML format
         */
        XML,
        /**
         * JSON format
         */
        JSON,
        /**
         * BINARY format
         */
        BINARY
    }
    
    /**
     * Defaults to HTML and changes only for the MIME types the constructor recognises, so an
     * unknown request type is handled like form fields and its body is never read.
     */
    protected RequestType _requestType = RequestType.HTML;
    public void setRequestType(RequestType a_requestType) {_requestType = a_requestType;}
    public RequestType getRequestType() {return _requestType;}

    /**
     * Stays HTML when the response MIME type matches none of the constructor's branches; in that
     * case no content type is set on the servlet response either.
     */
    protected ResponseType _responseType = ResponseType.HTML;
    public void setResponseType(ResponseType a_responseType) {_responseType = a_responseType;}
    public ResponseType getResponseType() {return _responseType;}

	/**
	 * Static, so every context in every thread draws ids from one counter; the AtomicInteger keeps
	 * concurrent increments from producing the same id.
	 */
	protected static AtomicInteger _httpRequestIDGenerator = new AtomicInteger();


	/**
	 * The writer and stream are created on first request by getWriter and getOutputStream, and
	 * commitResponse checks the writer first, then the stream.
	 */
	protected PrintWriter _writer = null;
	protected BufferedOutputStream _outputStream = null;
	protected HttpServletRequest _webRequest = null;
	protected HttpServletResponse _webResponse = null;

	/**
	 * Once true, commitResponse returns without flushing or closing anything on this response.
	 */
	protected Boolean _wasRedirected = false;
	protected URI _redirectURL = null;
	
	public HttpExecutionContext() {
	}
	
	/**
	 * Resets the shared counter to 1 once it reaches Integer.MAX_VALUE, so the next id is 2
	 * instead of overflowing to a negative number; otherwise the value simply goes up by one, e.g.
	 * 41 becomes 42, and a fresh counter first returns 1.
	 */
	public int generateRequestID() {
		_httpRequestIDGenerator.compareAndSet(Integer.MAX_VALUE, 1);
		return _httpRequestIDGenerator.incrementAndGet();
	}
	
	/**
	 *  Accessors for parameters
	 */
	public int getMaxItems() {return getRequestContext().getIntegerParameter("maxItems", 500);}
	public String getNameMask() {return getRequestContext().getStringParameter("nameMask");}
	/**
	 * These accessors turn request parameters into typed values and return null whenever the
	 * conversion throws, so a malformed value looks the same to callers as an absent one; only the
	 * searchAspects accessor also logs a warning.
	 */
	public TagCollection getSearchTags() { try{ return TagCollection.fromString(getRequestContext().getStringParameter("searchTags"));}catch(Exception ex){ return null;}}
	public DateTime getStartDate() { try{ return  (DateTime)BaseTypes.ConvertToObject(getRequestContext().getParameter("startDate"), BaseTypes.DATETIME);}catch(Exception ex){ return null;}}
	public DateTime getEndDate() { try{ return  (DateTime)BaseTypes.ConvertToObject(getRequestContext().getParameter("endDate"), BaseTypes.DATETIME);}catch(Exception ex){ return null;}}
	public AspectCollection getSearchAspects() { try{ return AspectCollection.fromString(getRequestContext().getStringParameter("searchAspects"));}catch(Exception ex){ _logger.warn("Unable to process searchAspects: " + ex.getMessage()); return null;}}

    /**
     * Builds the context from a servlet request and response, reading parameters, headers, MIME types and,
     * for functions that carry data, the request content.
     *
     * @param req the incoming servlet request
     * @param resp the servlet response
     * @throws Exception if the request cannot be processed
     */
    public HttpExecutionContext(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        _webRequest = req;
        _webResponse = resp;

        // A "method" request parameter, when present, replaces the HTTP verb passed on to the
        // request context, e.g. a GET carrying method=DELETE is initialised with DELETE.
        String method = req.getMethod();
        if (req.getParameter("method") != null) {
        	method = req.getParameter("method");
        }


        /**
         * Get any parameters 
         */
        ValueCollection parameters = new ValueCollection();
        Map<String, String[]> paramMap = req.getParameterMap();
        // Multi-valued parameters are joined with commas, e.g. ids=a&ids=b becomes the single
        // string "a,b"; a key whose value array is empty is not stored at all.
        for (String key : paramMap.keySet()) {
            String[] values = paramMap.get(key);
            if (values.length > 0) {
            	if (values.length > 1) {
            		StringBuilder sbValue = new StringBuilder();
            		boolean first = true;
            		for (String value : values) {
            			if (!first) {
            				sbValue.append(',');
            			}
            			else {first = false;}

            			sbValue.append(value);
            		}

                    parameters.put(key, new StringPrimitive(sbValue.toString()));
            	}
            	else {
	            	String paramVal = values[0];
	                parameters.put(key, new StringPrimitive(paramVal));
            	}
            }
        }

        /**
         * Get any request headers
         */
        ValueCollection headers = new ValueCollection();
        // Each header is stored under its name with only the first value, since getHeader returns
        // a single value per name.
        Enumeration<String> headerNames = req.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            java.lang.Object value = req.getHeader(headerName);
            headers.put(headerName, new StringPrimitive(value.toString()));
        }

        // Parses the URI path together with the effective method, parameters and headers. The
        // entity name, characteristic name, target and function type read below all come from this
        // call, so it has to run first.
        getRequestContext().initializeFromURI(req.getRequestURI(), method, parameters, headers, null);

      //SECURITY - check values that may be returned in a response
      if(null!=getRequestContext().getEntityName()){
    	  // Null names are skipped, so only names the request context actually holds are checked.
    	  RESTAPIConstants.checkResponseString(getRequestContext().getEntityName());
	  }
      if(null!=getRequestContext().getCharacteristicName()){
    	  RESTAPIConstants.checkResponseString(getRequestContext().getCharacteristicName());
	  }
      if(null!=getRequestContext().getTarget()){
    	  RESTAPIConstants.checkResponseString(getRequestContext().getTarget());
      }
      
      /*
       * Set response types
       */
      String responseMIMEType = ServletUtilities.getResponseMIMEType(req);
      // The response MIME type gets the same check before it is compared or written into the
      // response content type.
      RESTAPIConstants.checkResponseString(responseMIMEType);
      // Comparisons are exact string matches, so a value carrying extra parameters, such as a
      // charset suffix, matches no branch and keeps the HTML default.
      if (responseMIMEType.equals("text/html")) {
    	  this.setResponseType(ResponseType.HTML);
    	  resp.setContentType(responseMIMEType);
      }
      else if (responseMIMEType.equals("text/xml")) {
    	  this.setResponseType(ResponseType.XML);
    	  resp.setContentType(responseMIMEType);
      }
      else if (responseMIMEType.equals("application/json")) {
    	  this.setResponseType(ResponseType.JSON);
    	  resp.setContentType(responseMIMEType);
      }
      else if (responseMIMEType.equals("application/json-compressed")) {
    	  // Compressed JSON is tracked as its own ResponseType, but the client is told the content
    	  // is plain application/json.
    	  this.setResponseType(ResponseType.COMPRESSEDJSON);
    	  resp.setContentType("application/json");
      }
      else if (responseMIMEType.equals("application/binary")) {
    	  this.setResponseType(ResponseType.BINARY);
    	  resp.setContentType(responseMIMEType);
      }      
      else if (responseMIMEType.equals("text/csv")) {
    	  this.setResponseType(ResponseType.CSV);
    	  resp.setContentType(responseMIMEType);
      }
      
      /*
       * Set request types
       */
      String requestMIMEType = ServletUtilities.getRequestMIMEType(req);
      // Form-encoded bodies map to HTML because the servlet container exposes their fields through
      // getParameter, which the parameter loop above already read.
      if (requestMIMEType.equals("application/x-www-form-urlencoded")) {
    	  // assume these are form fields
    	  this.setRequestType(RequestType.HTML);
      }
      else if (requestMIMEType.equals("text/html")) {
    	  this.setRequestType(RequestType.HTML);
      }
      else if (requestMIMEType.equals("text/xml")) {
          this.setRequestType(RequestType.XML);
      }
      else if (requestMIMEType.equals("application/json")) {
          this.setRequestType(RequestType.JSON);
      }
      else if (requestMIMEType.equals("application/json-compressed")) {
          // Compressed JSON requests share the plain JSON parsing path.
          this.setRequestType(RequestType.JSON);
      }
      else if (requestMIMEType.equals("application/binary")) {
          this.setRequestType(RequestType.BINARY);
      }
      else if (RESTAPIConstants.isImageType(requestMIMEType)) {
          // Image MIME types, as judged by isImageType, are read as raw bytes like
          // application/binary.
          this.setRequestType(RequestType.BINARY);
      }  /* else default to HTML */
      
      /* 
       * Parse request content for supported functions
       */
      RESTAPIConstants.FunctionType functionType = getRequestContext().getFunctionType();
      // Only these four function types read the body; for any other function the body stays unread
      // and no content or postParameter entry is set.
      if (functionType == RESTAPIConstants.FunctionType.UPDATE || functionType == RESTAPIConstants.FunctionType.CREATE || functionType == RESTAPIConstants.FunctionType.INVOKE || functionType == RESTAPIConstants.FunctionType.WRITE) {
  		  String content;
  		  Document doc;
  		  JSONObject jsonObject;
  		  String postParameter;
          switch(this.getRequestType()) {
          case HTML:
        	  // this will always come as parameters, so do nothing
        	  break;
          case XML:
              try {
                  // The XML body is URL-decoded as UTF-8 before parsing, while the JSON branch
                  // parses the raw text. An empty body yields an empty document rather than an
                  // error.
                  content = URLDecoder.decode(StringUtilities.readFromStream(getRequest().getInputStream(), true), "UTF8");
                  if (_logger.isDebugEnabled()) {
                	  _logger.debug(content);
                  }

          		  if (content.length() > 0) {
          			  doc = XMLUtilities.createDocument(content);
          		  }
          		  else {
          			  doc = XMLUtilities.createDocument();
          		  }

          		  // check to see if this is a parameter or content to be used
          		  postParameter = req.getParameter("postParameter");
          		  // With a postParameter request parameter, the parsed body is stored under that
          		  // name instead of becoming the request content, e.g. postParameter=config puts
          		  // the document into parameter "config".
          		  if (postParameter != null) {
          			  getRequestContext().getParameters().put(postParameter, new XMLPrimitive(doc));
          			  // Leaves the switch directly, which ends the same way as the break after the
          			  // try block.
          			  break;
          		  }
          		  else {
          			  getRequestContext().setContent(new XMLPrimitive(doc));
          		  }
              }
              catch(Exception eParse) {
                  // Any failure while reading, decoding or parsing becomes an
                  // InvalidRequestException with a not-acceptable status; the original exception
                  // is not attached.
                  throw new InvalidRequestException("Unable To Parse XML Request", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
              }
        	  break;
          case JSON:
              try {
                  // No URL decoding here; an empty body becomes an empty JSON object.
                  content = StringUtilities.readFromStream(getRequest().getInputStream(), true);
                  if (_logger.isDebugEnabled()) {
                	  _logger.debug(content);
                  }

          		  if (content.length() > 0) {
          			  jsonObject = JSONUtilities.readJSON(content);
          		  }
          		  else {
          			  jsonObject = JSONUtilities.createJSON();
          		  }

          		  // check to see if this is a parameter or content to be used
          		  postParameter = req.getParameter("postParameter");
          		  if (postParameter != null) {
          			  // Same split as the XML branch: the object goes under the postParameter name
          			  // when one is given, otherwise it becomes the request content.
          			  getRequestContext().getParameters().put(postParameter, new JSONPrimitive(jsonObject));
          			  break;
          		  }
          		  else {
          			  getRequestContext().setContent(new JSONPrimitive(jsonObject));
          		  }
              }
              catch(Exception eParse) {
                  throw new InvalidRequestException("Unable To Parse JSON Request", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
              }
        	  break;
          case BINARY:
              // Multipart bodies are walked item by item: form fields become string parameters and
              // every file item becomes a blob.
              boolean isMultipart = ServletFileUpload.isMultipartContent(req);

              if( isMultipart) {
		          ServletFileUpload upload = new ServletFileUpload();
		          FileItemIterator iter = upload.getItemIterator(req);
		
		          // Every file item goes to the same target, the postParameter entry or the
		          // request content, so with several files each later item is stored over the
		          // earlier one.
		          while (iter.hasNext()) {
		              FileItemStream item = iter.next();
		              // The streaming upload API reads items in sequence from the request body, so
		              // each item's stream is fully consumed here before the next hasNext call.
		              InputStream stream = item.openStream();
		
		              if (item.isFormField()) {
		            	  // HTML form variable
		            	  getRequestContext().getParameters().put(item.getFieldName(), new StringPrimitive(Streams.asString(stream)));
		              }
		              else {
	            		  // check to see if this is a parameter or content to be used
	            		  postParameter = req.getParameter("postParameter");
	            		  
	            		  // read the stream into a byte array
	            		  byte[] binaryContent = StreamUtilities.readStreamToByteArray(stream);
	            		  
	            		  if (postParameter != null) {
	            			  getRequestContext().getParameters().put(postParameter, new BlobPrimitive(binaryContent));
	            			  // Moves on to the next item, exactly as reaching the end of the loop
	            			  // body would.
	            			  continue;
	            		  }
	            		  else {
	            			  getRequestContext().setContent(new BlobPrimitive(binaryContent));
	            		  }
		              }
		          }
              }
              else {
      		  	  // Without multipart, the whole request body is read into memory as one byte
      		  	  // array.
      		  	  postParameter = req.getParameter("postParameter");
      		  	  
      		  	  // this is the content
	  			  byte[] binaryContent = StreamUtilities.readStreamToByteArray(getRequest().getInputStream());
	  			  
	      		  if (postParameter != null) {
	      			  getRequestContext().getParameters().put(postParameter, new BlobPrimitive(binaryContent));
	      			  break;
	      		  }
	      		  else {
	      			  getRequestContext().setContent(new BlobPrimitive(binaryContent));
	      		  }
              }
              break;
          }
      }
	}

    /**
     * Fetches the servlet writer on the first call and caches it. If that throws IOException, null
     * is returned and the next call tries again. The servlet API does not allow both the writer
     * and the output stream on one response, and the IllegalStateException it raises is not caught
     * here.
     */
    public PrintWriter getWriter() {
    	if (_writer == null) {
    		try {
				_writer = getResponse().getWriter();
			} catch (IOException e) {
				_writer = null;
			}	
    	}
    	
    	return _writer;
    }
    
    public void setWriter(PrintWriter a_writer) {
    	_writer = a_writer;
    }
    
    /**
     * Wraps the servlet output stream in a buffer on the first call and caches it. On IOException
     * it returns null, and the next call tries again.
     */
    public BufferedOutputStream getOutputStream() {
    	if (_outputStream == null) {
    		try {
				_outputStream = new BufferedOutputStream(getResponse().getOutputStream());
			} catch (IOException e) {
				_outputStream = null;
			}	
    	}
    	
    	return _outputStream;
    }

    public void setOutputStream(BufferedOutputStream a_outputStream) {
    	_outputStream = a_outputStream;
    }

    /**
     * Flushes and closes the writer, or else the output stream, unless the request was redirected.
     */
	@Override
	public void commitResponse() throws IOException {
		// Redirected requests skip flushing and closing entirely.
		if(_wasRedirected) {
			return;
		}
		
    	// The writer takes priority over the stream. When neither was requested, the stream is
    	// created here only to flush and close it, which commits an empty body.
    	if (_writer != null) {
    		_writer.flush();
    		_writer.close();
    	}
    	else if (_outputStream != null) {
    		_outputStream.flush();
    		_outputStream.close();    		
    	}
    	else {
    		getOutputStream().flush();
    		getOutputStream().close();
    	}
	}
	
	public HttpServletRequest getRequest() {
		return _webRequest;
	}

	public HttpServletResponse getResponse() {
		return _webResponse;
	}

	/**
	 * Has to be set before commitResponse runs for the skip to take effect.
	 */
	public void setWasRedirected(Boolean value) {
		_wasRedirected = value;
	}
	
	public Boolean wasRedirected() {
		return _wasRedirected;
	}
}
