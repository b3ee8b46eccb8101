package com.brilabex.webservices;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.InfoTableUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.EntityMetadataUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.navigation.Menu;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.ux.media.MediaEntity;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.webservices.serialization.InfoTableBinaryConverter;
import com.brilabex.webservices.serialization.InfoTableCSVConverter;
import com.brilabex.webservices.serialization.InfoTableCompressedJSONConverter;
import com.brilabex.webservices.serialization.InfoTableHTMLConverter;
import com.brilabex.webservices.serialization.InfoTableJSONConverter;
import com.brilabex.webservices.serialization.InfoTableXMLConverter;
import com.brilabex.webservices.serialization.html.HTMLHyperlinkCollection;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Base servlet for the REST collections. Each subclass is tied to one collection through its
 * servlet name, which getManager uses as the collection type. Every request is routed by its
 * function type to one of the handle methods below, inside a single transaction.
 */
public abstract class BaseService extends HttpServlet 
{
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BaseService.class);
	
	/**
	 * Order of work per request: set UTF-8, bind the session and trace flag to the thread, refuse
	 * if the server is not running, then build the real context. Next, set caching headers and run
	 * the handler in a transaction. Finally, commit the transaction, dispatch queued events and
	 * commit the response.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Built empty first so the outer catch blocks can still log and look for a writer when the
		// failure comes before the real context is built, for example when the server is not
		// running or the request cannot be parsed into a context.
		HttpExecutionContext context = new HttpExecutionContext();

		//Encode request and response with UTF-8
		request.setCharacterEncoding("UTF-8");
		// Both encodings are set before the first getParameter call below. The servlet container
		// decodes request parameters once, and a request encoding set after that has no effect.
		response.setCharacterEncoding("UTF-8");

		try
		{
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Executing request [URI: {}]", request.getRequestURI());
			}
			
			// Bound before anything can throw. The outer finally calls
			// ThreadLocalContext.cleanupContext on every path.
			ThreadLocalContext.setSession(request.getSession());

			// Only the presence of the parameter matters; any value, even an empty one, turns
			// tracing on for this request.
			if(request.getParameter("__trace__") != null) {
				ThreadLocalContext.setTraceActive(true);
			}
			
			// Thrown outside the transaction try, so the outer catch answers it with 503 and no
			// transaction is created.
			if(!BrilaBexServer.getInstance().isRunning()) {
				throw new InvalidRequestException("Brilabex Is Not Running",RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
			}
			
			// Set up execution context
			context = new HttpExecutionContext(request, response);

			// Media entities read as HTML are served as raw image bytes by handleRead. They get
			// Last-Modified and If-Modified-Since handling instead of the no-cache headers set for
			// other responses.
			if(context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET &&
				context.getRequestContext().getFunctionType() == RESTAPIConstants.FunctionType.READ &&
				context.getRequestContext().getEntityType() != null &&
				context.getRequestContext().getEntityType() == BrilabexEntityTypes.MediaEntities &&
				context.getResponseType() == HttpExecutionContext.ResponseType.HTML) {
				// handle cache headers
				String ims = context.getRequest().getHeader("If-Modified-Since");
				// A missing entity here is answered with 404 by the outer catch, before any
				// transaction starts.
				if(ims != null) {
					RootEntity entity = getManager().getEntity(context.getRequestContext().getEntityName());
					if(entity == null) throw new InvalidRequestException("Entity Not Found : [" + context.getRequestContext().getEntityName() + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
					DateTime lmd = entity.getLastModifiedDate();
					try {
						DateTime cachedDate = DateUtilities.parseExpiresDate(ims);
						// The cached date is moved back 60 seconds before comparing. With
						// If-Modified-Since at 12:00:00, a last modified time of 11:59:30 is after
						// 11:59:00, so the full image is sent. A last modified time of 11:58:00 is
						// not after it, so 304 is returned.
						boolean expired = lmd.isAfter(cachedDate.plusSeconds(-60));
						if (!expired) {
							response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_MODIFIED.httpCode());
							// Returning here skips the transaction and commitResponse entirely;
							// only the outer finally runs.
							return;
						} else {
							response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
						}
					} catch(Exception eParse) {
						response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
					}
				} else {
					RootEntity entity = getManager().getEntity(context.getRequestContext().getEntityName());
					if(entity == null) throw new InvalidRequestException("Entity Not Found : [" + context.getRequestContext().getEntityName() + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
					DateTime lmd = entity.getLastModifiedDate();
					response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
				}
			} else if(context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET &&
					context.getRequestContext().getFunctionType() == RESTAPIConstants.FunctionType.LIST &&
					context.getRequestContext().getCharacteristic() != null &&
					context.getRequestContext().getCharacteristicName().equals("Avatar") &&
					context.getResponseType() == HttpExecutionContext.ResponseType.HTML) {
				// No entity name, or "*", means the collection avatar, which has no date of its
				// own, so no cache headers are set at all.
				if(context.getRequestContext().getEntityName() == null || context.getRequestContext().getEntityName().equals("*")) {
					// do nothing
				} else {
					// handle cache headers
					String ims = context.getRequest().getHeader("If-Modified-Since");
					if(ims != null) {
						RootEntity entity = getManager().getEntity(context.getRequestContext().getEntityName());
						if(entity == null) throw new InvalidRequestException("Entity Not Found : [" + context.getRequestContext().getEntityName() + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
						// Avatar requests compare against the avatar date, not the entity's last
						// modified date.
						DateTime lmd = entity.GetAvatarDate();
						try {
							DateTime cachedDate = DateUtilities.parseExpiresDate(ims);
							boolean expired = lmd.isAfter(cachedDate.plusSeconds(-60));
							if (!expired) {
								response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_MODIFIED.httpCode());
								return;
							} else {
								response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
							}
						} catch(Exception eParse) {
							response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
						}
					} else {
						RootEntity entity = getManager().getEntity(context.getRequestContext().getEntityName());
						if(entity == null) throw new InvalidRequestException("Entity Not Found : [" + context.getRequestContext().getEntityName() + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
						DateTime lmd = entity.GetAvatarDate();
						response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
					}
				}
			} else if (context.getResponseType() != HttpExecutionContext.ResponseType.CSV)
			{
				response.setHeader("Expires", "0"); //prevent caching at the proxy server or client
				response.setHeader("Cache-Control", "no-store, no-cache");
				// addHeader keeps the Cache-Control value set on the line above; setHeader here
				// would replace it.
				response.addHeader("Cache-Control", "post-check=0, pre-check=0");
				response.setHeader("Pragma", "no-cache");
			}
			else
			{
				// CSV output may be cached for one minute and is offered as a download named
				// data.csv, whatever the data is.
				response.setHeader("Expires", DateUtilities.formatExpiresDate(new DateTime().plusMinutes(1)));
				response.setHeader("Content-Disposition", "attachment;filename=data.csv");
			}

			// Created before the try so the finally below can commit it on every path, including
			// after a handler throws.
			ITransactionState transactionState = TransactionFactory.createTransactionState();
			try
			{
				// All API operations are in their own transaction
				transactionState.start();


				// Process request
				switch (context.getRequestContext().getFunctionType())
				{
				case LIST:
					handleList(context);
					break;
				case READ:
					handleRead(context);
					break;
				case QUERY:
					handleQuery(context);
					break;
				case CREATE:
					handleCreate(context);
					break;
				case WRITE:
					handleWrite(context);
					break;
				case UPDATE:
					handleUpdate(context);
					break;
				case INVOKE:
					handleInvoke(context);
					break;
				case DELETE:
					handleDelete(context);
					break;
				// An unrecognized function type is handled as a listing.
				default:
					handleList(context);
					break;
				}

				// Reached only when the handler returned without throwing. The flag set next is
				// what the finally block reads to decide whether queued events are dispatched.
				transactionState.success();

				ThreadLocalContext.setTransactionSuccess(true);
			}
			catch(InvalidRequestException ire)
			{
				try
				{
					LogUtilities.logExceptionDetails(BaseService.class, ire, context.toString());
					// Handler errors are answered inside the transaction try, so the finally below
					// still commits the transaction and the response. The body is the exception's
					// web status message, not the plain message that the outer catch writes.
					response.setStatus(ire.getStatusCode().httpCode());
					if (context != null && context.getWriter() != null)
					{
                        context.getWriter().write(ire.getWebStatusMessage());
					}
				}
				catch(Exception ioe)
				{
					_logger.error("Error sending response: {}", ioe.toString(), context.toString());
				}

				// The finally block still runs before this return.
				return;
			}
			catch(Throwable t)
			{
				try
				{
					// Anything else, including Errors, becomes a 500 with the throwable's message
					// as the body.
					LogUtilities.logExceptionDetails(BaseService.class,t, context.toString());
					response.setStatus(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode());
					if (context != null && context.getWriter() != null)
					{
						context.getWriter().write(t.getMessage());
					}
				}
				catch (Exception ioe)
				{
					_logger.error("Error sending response: {}", ioe.toString(), context.toString());
				}
				return;
			}
			finally
			{
				// commit runs on every path, including after the catch blocks above return.
				// success() and the thread-local success flag are set only when the handler
				// completed without throwing.
				transactionState.commit();

				// Queued events go out only after the commit and only for a successful request. A
				// failure here is logged and does not change the status already set.
				if (ThreadLocalContext.getTransactionSuccessStatus())
				{
					try
					{
						ThreadLocalContext.dispatchQueuedEvents();
					}
					catch(Exception ePostProcessEvents)
					{
						_logger.error("Unable to post-process events after database commit",ePostProcessEvents);
					}
				}
				if (context != null)
				{
					// The response is committed last, after the transaction commit and the event
					// dispatch.
					context.commitResponse();
				}
			}
		}
		catch (InvalidRequestException ire)
		{
			try
			{
				// Reached for failures outside the transaction try: the not-running check, context
				// construction, the cache-header lookups, and anything thrown from the inner
				// finally. The context may still be the empty one from the top of the method.
				_logger.error("Invalid request: {}", ire.toString(), context.toString());
				response.setStatus(ire.getStatusCode().httpCode());
				PrintWriter writer = context.getWriter();
				if (writer != null)
				{
					writer.write(ire.getMessage());
				}
			}
			catch (Exception ioe)
			{
				_logger.error("Error sending response: {}", ioe.toString(), context.toString());
			}
		}
		catch (Exception e)
		{
			try
			{
				_logger.error("Internal error: {}", e.toString(), context.toString());
				response.setStatus(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode());
				PrintWriter writer = context.getWriter();
				if (writer != null)
				{
					writer.write(e.getMessage());
				}
			}
			catch (Exception ioe)
			{
				_logger.error("Error sending response: {}", ioe.toString(), context.toString());
			}
		}
		finally
		{
			// Runs on every path, including the early 304 returns, so
			// ThreadLocalContext.cleanupContext is called once per request.
			ThreadLocalContext.cleanupContext();
		}
	}

	/**
	 * This method is used for listing all APIs associated with the entity collection of our servlet.
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void handleList(HttpExecutionContext context) throws Exception
	{
		// Get the manager to use base on the servlet we are extending
		BaseManager _manager = getManager();
		// A servlet name with no matching manager is answered with 405.
		if (_manager != null) {
			// Get the characteristic for the collection
			String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic

			// If this is empty, we are retrieving the list of entities in the collection
			if (StringUtilities.isNullOrEmpty(characteristic)) {
				// No characteristic lists the collection itself, filtered by the request's name
				// mask, tags, aspects and maxItems.
				InfoTable infoTable = listQueryHelper(context, _manager);
				processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(getServletName()), _manager.getEntityType().name() + " Listing", null);
			} else {
				String entityName = context.getRequestContext().getEntityName();

				// Avatar output is raw image bytes with the image's MIME type, whatever response
				// type was asked for. It returns before any other characteristic is tried.
				if (characteristic.equals("Avatar")) {
					ImagePrimitive imagePrimitive = null;
					// "*" serves the collection's avatar content instead of one entity's.
					if (entityName.equals("*")) {
						imagePrimitive = new ImagePrimitive(_manager.getAvatarContent());
					} else {
						IAvatar avatarProvider = _manager.getEntity(entityName);
						if (avatarProvider == null) {
							throw new InvalidRequestException("Entity Not Found : [" + entityName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
						}
						imagePrimitive = avatarProvider.GetAvatar();
					}

					context.getResponse().setContentType(imagePrimitive.getMimeType());
					context.getOutputStream().write(imagePrimitive.getValue());
					return;
				}

				RootEntity entity;
				// For "*" a skeleton instance stands in for the collection; initializeEntity must
				// run before it is used.
				if (entityName.equals("*")) {
					// get a skeleton entity so we can write out proper output if the format is the same,
					//	but so that we don't return entities we don't have permissions to query
					entity = _manager.getSkeletonInstance();
					entity.initializeEntity();
				} else {
					entity = _manager.getEntity(entityName);
				}
				if (entity == null) {
					throw new InvalidRequestException("Entity Not Found : [" + entityName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
				// Implementing Things
				if (characteristic.equals("ImplementingThings")) {
					// Make sure we are an implementable Entity
					if (!(entity instanceof IImplementableEntity)) {
						throw new InvalidRequestException("Entity Does Not Support ImplementingThings", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}
					// Create a generic filter to screen the classes against
					AndFilterCollection allFilters = new AndFilterCollection();
					// The name mask becomes a like filter on the name field. An empty or missing
					// mask applies no name filter.
					if (StringUtilities.isNonEmpty(context.getNameMask())) {
						allFilters.addFilter(new LikeFilter("name", context.getNameMask(), true, true, false));
					}
					// Only the presence of withPermissions matters, not its value.
					boolean bWithPermissions = (context.getRequestContext().getParameter("withPermissions") != null);

					InfoTable infoTable = ((IImplementableEntity) entity).queryImplementingThings(context.getMaxItems(), context.getSearchTags(), allFilters, bWithPermissions);
					processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(BrilabexRelationshipTypes.Things.name()), "Implementing Things Listing For " + entity.getEntityTypeAsString() + " : " + entityName, null);
					return;
				} else if (characteristic.equals("ImplementingThingsWithData")) {
					// Make sure we are an implementable Entity
					if (!(entity instanceof IImplementableEntity)) {
						throw new InvalidRequestException("Entity Does Not Support ImplementingThings", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}
					// Create a generic filter to screen the classes against
					AndFilterCollection allFilters = new AndFilterCollection();
					if (StringUtilities.isNonEmpty(context.getNameMask())) {
						allFilters.addFilter(new LikeFilter("name", context.getNameMask(), true, true, false));
					}
					boolean bWithPermissions = (context.getRequestContext().getParameter("withPermissions") != null);

					InfoTable infoTable = ((IImplementableEntity) entity).queryImplementingThingsWithData(context.getMaxItems(), context.getSearchTags(), allFilters, bWithPermissions);
					processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(BrilabexRelationshipTypes.Things.name()), "Implementing Things With Data Listing For " + entity.getEntityTypeAsString() + " : " + entityName, null);
					return;			}

				else if (characteristic.equals("Metadata")) {
					// Metadata
					processMetadataList(context, entity, false);
					return;
				} else if (characteristic.equals("MetadataWithPermissions")) {
					// Metadata with permissions
					processMetadataList(context, entity, true);
					return;
				} else if (characteristic.equals("InstanceMetadata")) {
					// Instance metadata
					processInstanceMetadataList(context, entity, false);
					return;
				} else if (characteristic.equals("InstanceMetadataWithPermissions")) {
					// Instance metadata with permissions
					processInstanceMetadataList(context, entity, true);
					return;
				} else if (characteristic.equals("FunctionDefinitions")) {
					// Script Function Function Definitions
					// Make sure we are a script function library
					if (!(entity instanceof ScriptFunctionLibrary)) {
						throw new InvalidRequestException("Entity Does Not Support FunctionDefinitions", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}
					processFunctionDefinitionList(context, entity);
					return;
				} else if (characteristic.equals("Summary")) {
					// Get our summary information and return that as a simple infotable
					InfoTable it = entity.GetSummaryInformation();
					processInfoTableOutput(context, it, entityName + " : Summary", null);
					return;
				} else {
					// See if this service can be invoked a list function
					boolean bServiceListed = false;
					if (entity instanceof IServiceProvider) {
						IServiceProvider sp = ((IServiceProvider) entity);

						// returns null if not found - otherwise get the list service
						ServiceMapping mapping = sp.getInstanceServiceMapping(characteristic);
						if (mapping != null) {
							String listService = mapping.getListService();
							if (StringUtilities.isNonEmpty(listService)) {
								ServiceDefinition listServiceDefinition = sp.getInstanceServiceDefinition(listService);
								if (listServiceDefinition != null) {
									InfoTable result = null;
									try {
										ValueCollection values = new ValueCollection();
										// maxItems is passed only when the list service declares a
										// parameter with that name; no other parameters are
										// supplied.
										FieldDefinition fieldDefinition = listServiceDefinition.getParameters().getFieldDefinition("maxItems");
										if (fieldDefinition != null) {
											values.put("maxItems", new NumberPrimitive(context.getMaxItems()));
										}
										result = sp.processServiceRequest(listService, values);
									} catch (InvalidRequestException ire) {
										// InvalidRequestException keeps its own status. Any other
										// failure of the service becomes 500, naming the service
										// and the entity.
										throw ire;
									} catch (Exception ex) {
										String msg = "Unable to Invoke Service " + listService + " on " + sp.getName();
										throw new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
									}

									// process the service result
									String queryService = mapping.getQueryService();
									// When the mapping also names a query service, rows link to
									// that query path. For entity Pump1 and characteristic Alarms,
									// ServiceURL is the collection base URL followed by
									// Pump1/Alarms/.
									if (StringUtilities.isNonEmpty(queryService)) {
										String linkFieldName = "name";
										// Rows are linked by name, or by id when the result has no
										// name field.
										if (result.getField("name") == null) {
											linkFieldName = "id";
										}
										processInfoTableOutputWithColumnsAndLinks(context, result, RESTAPIConstants.buildBaseURL(getServletName()) + context.getRequestContext().getEntityName() + "/" + characteristic + "/", mapping.getDescription() + " listing for " + entityName, null, null, linkFieldName);
									} else {
										processInfoTableOutput(context, result, entityName + " : " + characteristic, null);
									}
									bServiceListed = true;
								} else {
									throw new InvalidRequestException("Unable to Invoke Service " + listService + " on " + sp.getName() + " : Service Definition does not exist", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
								}
							}
						}
					}
					// handle everything else as a characteristic
					if (bServiceListed == false) {
						handleCharacteristicList(entityName, entity, context);
						return;
					}
				}
			}
		}
		else {
			throw new InvalidRequestException("Invalid Request ",RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * This method is used for creating a new entity of a specific type from an export representation of that entity.
	 * The request can be binary, XML or JSON containing the entity to create.
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void handleCreate(HttpExecutionContext context) throws Exception
	{
		// Get the manager to use base on the servlet we are extending
		BaseManager _manager = getManager();
		RootEntity inputObject = null;
		if (_manager != null)
		{
			// The create permission is checked before the body is parsed, with no entity passed.
			_manager.checkCreatePermission(null, false);

			// HTML form posts cannot create entities; only binary, XML and JSON bodies can.
			if (context.getRequestType() == HttpExecutionContext.RequestType.HTML)
			{
				throw new InvalidRequestException("Invalid Request",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{
				// A binary body carries only the content. Name, description and tags come from
				// query parameters, and the tags are parsed from a single string.
				if (context.getRequestType() == HttpExecutionContext.RequestType.BINARY)
				{
					//Create minimal json object with the content
					JSONObject minimalJSONObject = JSONUtilities.createJSON();
					minimalJSONObject.put("name", context.getRequestContext().getStringParameter("name"));
					minimalJSONObject.put("description", context.getRequestContext().getStringParameter("description"));
					minimalJSONObject.put("tags", TagCollection.fromString(context.getRequestContext().getStringParameter("tags")).toJSON());
					inputObject = _manager.fromJSON(minimalJSONObject);
					inputObject.setImportedContent(context.getRequestContext().getBinaryContent());
				}
				else if (context.getRequestType() == HttpExecutionContext.RequestType.XML)
				{
					inputObject = _manager.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
				}
				else
				{
					inputObject = _manager.fromJSON(context.getRequestContext().getJSONInput());
				}

				if (inputObject != null)
				{
					// security checks
					if(inputObject.isSystemObject() && (!ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE || !ThreadLocalContext.getSecurityContext().isAdministrativeAccount()) && !ThreadLocalContext.getSecurityContext().isSuperUserContext()) {
						throw new Exception("User Imports Cannot Create System Objects");
					}

					// Extension objects can only be created in a super-user context; development
					// mode does not relax this.
					if(inputObject.isExtensionObject() && !ThreadLocalContext.getSecurityContext().isSuperUserContext()) {
						throw new Exception("User Imports Cannot Create Extension Objects");
					}

					// User entities are held to the user name rules, and every other collection to
					// the general entity name rules.
					if (_manager.getCollectionType() == BrilabexRelationshipTypes.Users) {
						UserUtilities.validateUserName(inputObject.getName());
					}
					else {
						ThingUtilities.validateEntityName(inputObject.getName());
					}

					// make sure name doesn't exist
					if (ThingUtilities.thingExists(inputObject.getName()) == true) {
						throw new InvalidRequestException("Object With This Name Already Exists",RESTAPIConstants.StatusCode.STATUS_CONFLICT);
					}

					// now check the entity itself
					RootEntity entity = _manager.getEntity(inputObject.getName());
					if (entity != null)
					{
						throw new InvalidRequestException("Object With This Name Already Exists",RESTAPIConstants.StatusCode.STATUS_CONFLICT);
					}

					// Create our needed entity collections to import the entity
					ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
					// One empty collection is registered for every manager, in getOrderedManagers
					// order. Only this servlet's collection receives the new entity, so the import
					// carries exactly one object.
					for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
						RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
						importedEntityCollections.put(manager.getCollectionType(), entityCollection);
					}

					// Now add the imported entity
					RootEntityCollection updatedEntityCollection = importedEntityCollections.get(_manager.getCollectionType());
					updatedEntityCollection.put(inputObject.getName(), inputObject);

					// Now process our import
					ImportProcessor _processor = new ImportProcessor();
					// The optional reason parameter is handed to the import unchanged; a missing
					// one is passed as null.
					_processor.processImport(importedEntityCollections,true,false,context.getRequest().getParameter("reason"));
				}
				else
				{
					// A body that parses to null is answered with 406.
					throw new InvalidRequestException("Invalid Content Provided",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
				}

			}
		}
		else
		{
			throw new InvalidRequestException("Invalid Request",RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * This is a helper method to insure the entity is not being edited by another user.
	 * @param entity to be modified.
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void checkUpdateStatus(RootEntity entity,HttpExecutionContext context) throws Exception {
		// If we are already being edited and we have not been forced to update, throw an exception.
		String user = ThreadLocalContext.getSecurityContext().getName();
		// An entity being edited by another user blocks the update with 409, unless forceUpdate is
		// present with any value. No editor, or the same user as editor, passes.
		String editorName = entity.GetEditUserName();
		if(StringUtilities.isNonEmpty(editorName) && (!user.equals(editorName))) {
			if(context.getRequestContext().getParameter("forceUpdate") == null) {
				throw new InvalidRequestException("Unable To Update Entity: User " + entity.GetEditUserName() + " has been editing " + entity.getName() + " since " + DateUtilities.formatDateTime(entity.GetEditDate()),RESTAPIConstants.StatusCode.STATUS_CONFLICT);
			}
		}
	}

	/**
	 * This is a helper method to insure the update being applied is the most recent change to the entity being modified.
	 * @param entity to be modified
	 * @param newEntity the updated representation
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void checkUpdateTime(RootEntity entity,RootEntity newEntity,HttpExecutionContext context) throws Exception {
		// If the entity was modified after the update was made and we have not been forced to update, throw an exception.
		if(entity.getLastModifiedDate().isAfter(newEntity.getLastModifiedDate())) {
			// Rejects a body older than the stored entity. Example: a stored last modified time of
			// 10:05 and a body carrying 10:00 give 409; equal times pass. forceUpdate with any
			// value skips the check.
			if(context.getRequestContext().getParameter("forceUpdate") == null) {
				throw new InvalidRequestException("Unable To Update Entity: " + entity.getName() + " was modified on " + DateUtilities.formatDateTime(entity.getLastModifiedDate()),RESTAPIConstants.StatusCode.STATUS_CONFLICT);
			}
		}
	}

	/**
	 * This method is used for updating an existing entity of a specific type from an export representation of that entity.
	 * The request can be binary, XML or JSON containing the entity to update.
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void handleUpdate(HttpExecutionContext context) throws Exception
	{
		// Get the manager to use base on the servlet we are extending
		BaseManager _manager = getManager();
		// Update checks run in this order: the entity exists (404), it is not a system object
		// (403), update permission, the edit lock (409). Once the body is parsed, the modification
		// time is checked (409).
		if (_manager != null)
		{
			// Get the entity requested
			String entityName = context.getRequestContext().getEntityName();
			RootEntity entity = _manager.getEntity(entityName);
			if (entity == null) {
				throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}

			// system objects may only be modified by an administrative account in development mode
			if (entity.isSystemObject() && (!ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE || !ThreadLocalContext.getSecurityContext().isAdministrativeAccount())) {
				throw new InvalidRequestException("Built-In System Objects Cannot Be Modified",RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}

			// now check permissions
			_manager.checkUpdatePermission(entity, false);

			checkUpdateStatus(entity,context);

			// Check to see if they are passing a characteristic or whether we are just updating the entity
			String characteristic = context.getRequestContext().getCharacteristicName();
			// Only the whole entity can be updated; any characteristic in the URL is answered with
			// 405.
			if (StringUtilities.isNullOrEmpty(characteristic))
			{
				RootEntity inputObject = null;
				if (context.getRequestType() == HttpExecutionContext.RequestType.HTML)
				{
					throw new InvalidRequestException("Invalid Request: " + characteristic,RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
				}
				else
				{
					if (context.getRequestType() == HttpExecutionContext.RequestType.BINARY)
					{
						//Create minimal json object with the content
						JSONObject minimalJSONObject = JSONUtilities.createJSON();
						// Binary updates take the name from the URL, so the entity keeps its name.
						// XML and JSON bodies supply their own name, and that name is the key used
						// for the import below.
						minimalJSONObject.put("name", entityName);
						minimalJSONObject.put("description", context.getRequestContext().getStringParameter("description"));
						minimalJSONObject.put("tags", TagCollection.fromString(context.getRequestContext().getStringParameter("tags")).toJSON());
						inputObject = _manager.fromJSON(minimalJSONObject);
						inputObject.setImportedContent(context.getRequestContext().getBinaryContent());
					}
					else if (context.getRequestType() == HttpExecutionContext.RequestType.XML)
					{
						inputObject = _manager.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
					}
					else
					{
						inputObject = _manager.fromJSON(context.getRequestContext().getJSONInput());
					}

					// A body that parses to null imports nothing, and the request still completes
					// normally.
					if (inputObject != null)
					{
						// put in a check to make sure we are not overwriting new changes
						checkUpdateTime(entity,inputObject,context);

						// Add our exported entity to the collection to update
						ImportedEntityCollection entityCollections = new ImportedEntityCollection();
						// Same shape as in handleCreate: one empty collection per manager, with
						// the updated entity placed only in this servlet's collection.
						for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
							RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
							entityCollections.put(manager.getCollectionType(), entityCollection);
						}

						RootEntityCollection updatedEntityCollection = entityCollections.get(_manager.getCollectionType());
						updatedEntityCollection.put(inputObject.getName(),inputObject);

						// Now initiate the import
						ImportProcessor _processor = new ImportProcessor();
						_processor.processImport(entityCollections,true,false,context.getRequest().getParameter("reason"));
					}
				}
			}
			else
			{
				throw new InvalidRequestException("Invalid Request: " + characteristic,RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
			}
		}
		else
		{
			throw new InvalidRequestException("Invalid Request",RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * This method is used for deleting a single entity within the collection.
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void handleDelete(HttpExecutionContext context) throws Exception
	{
		// Get the manager to use base on the servlet we are extending
		BaseManager _manager = getManager();
		if (_manager != null)
		{
			// Get the entity requested
			String entityName = context.getRequestContext().getEntityName();
			RootEntity entity = _manager.getEntity(entityName);
			if (entity == null) {
				throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}

			// System, editable system and extension objects are refused with 403 before the delete
			// permission is checked.
			if (entity.isSystemObject()) {
				throw new InvalidRequestException("System Objects Cannot Be Deleted",RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}

			if (entity.isEditableSystemObject()) {
				throw new InvalidRequestException("Editable System Objects Cannot Be Deleted",RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}

			if (entity.isExtensionObject()) {
				throw new InvalidRequestException("Extension Objects Cannot Be Deleted",RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}

			// Check delete security
			_manager.checkDeletePermission(entity, false);

			// Handled specialized delete operations
			String characteristic = context.getRequestContext().getCharacteristicName();
			if (StringUtilities.isNullOrEmpty(characteristic))
			{
				// Without a characteristic the entity itself is deleted, with the optional reason
				// parameter.
				_manager.deleteEntity(entity.getName(), context.getRequest().getParameter("reason"), false);
			}
			else
			{
				// With a characteristic, the target from the URL is passed to the mapped delete
				// service. If the entity provides no services, or the characteristic has no
				// mapping or delete service, nothing is deleted and the request still completes
				// normally.
				String target = context.getRequestContext().getTarget();
				//See if this service can be invoked as a delete operation
				if (entity instanceof IServiceProvider)
				{
					IServiceProvider sp = ((IServiceProvider) entity);

					// returns null if not found - otherwise get the delete service
					ServiceMapping mapping = sp.getInstanceServiceMapping(characteristic);
					if (mapping != null)
					{
						String deleteService = mapping.getDeleteService();
						if (StringUtilities.isNonEmpty(deleteService))
						{
							ServiceDefinition deleteServiceDefinition = sp.getInstanceServiceDefinition(deleteService);
							if (deleteServiceDefinition != null)
							{
								try
								{
									ValueCollection values = new ValueCollection();
									FieldDefinition fieldDefinition = null;
									// The target goes to the last parameter that values() yields.
									// Example: with parameters a and b in that order, b receives
									// the target and a is left unset. Only with a single parameter
									// is the choice unambiguous.
									for (FieldDefinition fd : deleteServiceDefinition.getParameters().values()) {
										fieldDefinition = fd;
									}
									if (fieldDefinition == null)
									{
										throw new InvalidRequestException("Unable to Invoke Service " + deleteService + " on " + sp.getName() + " : Service Definition does not have any parameters", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
									}

									// The target string is converted to that parameter's base
									// type. A conversion failure becomes 500 through the catch
									// below.
									values.put(fieldDefinition.getName(), BaseTypes.ConvertToPrimitive(target, fieldDefinition.getBaseType()));
									sp.processServiceRequest(deleteService, values);
								}
								catch (InvalidRequestException ire)
								{
									throw ire;
								}
								catch (Exception ex)
								{
									String msg = "Unable to Invoke Service " + deleteService + " on " + sp.getName();
									throw new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
								}

							}
							else
							{
								throw new InvalidRequestException("Unable to Invoke Service " + deleteService + " on " + sp.getName() + " : Service Definition does not exist", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
							}
						}
					}
				}
			}
		}
		else
		{
			throw new InvalidRequestException("Invalid Request",RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * This method is used for exporting an existing entity of a specific type to an export representation of that entity.
	 * The request can be HTML encoded for very simple options (i.e. if the type has no fields), XML or JSON.
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void handleRead(HttpExecutionContext context) throws Exception
	{
		// Get the manager to use base on the servlet we are extending
		BaseManager _manager = getManager();
		if (_manager != null)
		{
			// See if they requested a specific entity
			String entityName = context.getRequestContext().getEntityName();

			// fast path all req * requests
			if (entityName.equals("*")) {
				// return a skeleton instance - have to make sure the permissions are applied to the collection parameters
				RootEntity entity = _manager.getSkeletonInstance();
				entity.initializeEntity();   // apply permissions to the skeleton
				// Only HTML, XML, JSON and COMPRESSEDJSON produce output here; CSV and BINARY
				// responses get an empty body.
				switch (context.getResponseType())
				{
				case HTML:
					processInfoTableOutput(context, entity.toInfoTable(), _manager.getEntityType().name() + " : " + entityName,getEntityLinks(entity));
					break;
				case XML:
					org.w3c.dom.Document doc = XMLUtilities.createDocument();
					org.w3c.dom.Element element = entity.toXML(doc,_manager.getEntityType().name());
					doc.appendChild(element);
					processXMLOutput(context, doc);
					break;

				case COMPRESSEDJSON:
				case JSON:
					JSONObject jsonObject = entity.toJSON();
					processJSONOutput(context, jsonObject);
					break;
				}
				// The skeleton's runtime memory is released once it has been written out.
				entity.cleanupRuntimeMemory();
			}
			else
			{
				// Get the entity requested
				RootEntity entity = _manager.getEntity(entityName);
				if (entity == null) {
					throw new InvalidRequestException("Entity Not Found : [" + entityName + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}

				// A mashup requested as HTML is answered with a redirect to the runtime page. The
				// parameters are still parsed by request type, and an XML or JSON body that fails
				// to parse is rejected with 406 before any redirect.
				if( (entity instanceof Mashup) && (context.getResponseType() == HttpExecutionContext.ResponseType.HTML)) {
					Mashup mashup = (Mashup)entity;
					ValueCollection parameterValues = new ValueCollection();

					// Process mashup parameters and pass them over the query
					switch (context.getRequestType())
					{
					case HTML:
						for(FieldDefinition parameter : mashup.getParameters().values() ) {
							if(context.getRequestContext().getParameter(parameter.getName()) != null) {
								parameterValues.put(parameter.getName(),BaseTypes.ConvertToPrimitive(context.getRequestContext().getParameter(parameter.getName()),parameter.getBaseType()));
							}
						}
						break;
					case XML:
						try {
							org.w3c.dom.Element docElement = context.getRequestContext().getXMLInput().getDocumentElement();
							for(FieldDefinition parameter : mashup.getParameters().values() ) {
								String sValue = XMLUtilities.getChildElementValueByTagNameWithNull(docElement,parameter.getName());
								if(sValue != null) {
									parameterValues.put(parameter.getName(),BaseTypes.ConvertToPrimitive(sValue,parameter.getBaseType()));
								}
							}
						} catch(Exception eParse) {
							throw new InvalidRequestException("Unable To Parse XML Request",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
						}
						break;

					case JSON:
						try {
							JSONObject jsonObject = context.getRequestContext().getJSONInput();
							for(FieldDefinition parameter : mashup.getParameters().values() ) {
								if(jsonObject.opt(parameter.getName()) != null) {
									parameterValues.put(parameter.getName(),BaseTypes.ConvertToPrimitive(jsonObject.get(parameter.getName()),parameter.getBaseType()));
								}
							}
						} catch(Exception eParse) {
							throw new InvalidRequestException("Unable To Parse JSON Request",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
						}
						break;
					}

					// The incoming query string is appended unchanged after the mashup name.
					// Example: a request for M1 with ?a=1 redirects to
					// /Brilabex/Runtime/index.html#mashup=M1&a=1.
					String redirectURL = "/Brilabex/Runtime/index.html#mashup=" + entityName;
					if(context.getRequest().getQueryString() != null) {
						redirectURL += "&" + context.getRequest().getQueryString();
					}
					// Marked as redirected before sendRedirect, and
					// RESTAPIConstants.checkResponseString is applied to the whole URL first.
					context.setWasRedirected(true);
					RESTAPIConstants.checkResponseString(redirectURL);
					context.getResponse().sendRedirect(redirectURL);
				}
				else if( (entity instanceof MediaEntity) && (context.getResponseType() == HttpExecutionContext.ResponseType.HTML)) {
					// Media entities requested as HTML are written as raw image bytes with their
					// MIME type, after the read permission check.
					_manager.checkReadPermission(entity, false);
					ImagePrimitive imagePrimitive = ((MediaEntity)entity).getImage();
					context.getResponse().setContentType(imagePrimitive.getMimeType());
					context.getOutputStream().write(imagePrimitive.getValue());
				}
				else {
					_manager.checkReadPermission(entity, false);

					// mark as being read
					entity = _manager.readEntity(entityName, false);

					switch (context.getResponseType())
					{
					case HTML:
						processInfoTableOutput(context, entity.toInfoTable(), _manager.getEntityType().name() + " : " + entityName,getEntityLinks(entity));
						break;
					case XML:
						org.w3c.dom.Document doc = XMLUtilities.createDocument();
						org.w3c.dom.Element element = entity.toXML(doc,_manager.getEntityType().name());
						doc.appendChild(element);
						processXMLOutput(context, doc);
						break;

					case COMPRESSEDJSON:
					case JSON:
						JSONObject jsonObject = entity.toJSON();
						processJSONOutput(context, jsonObject);
						break;
					}
				}
			}
		}
		else
		{
			throw new InvalidRequestException("Invalid Request",RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * This method is used for writing to an entity's properties and permissions.
	 * The request can be HTML encoded for very simple options (i.e. if the type has no fields), XML or JSON.
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void handleWrite(HttpExecutionContext context) throws Exception
	{
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		// Properties, compared case-insensitively, writes property values. Any other
		// characteristic is tried against the permission write handlers.
		if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Properties.name()))
		{
			BaseManager _manager = getManager();    // Get the manager to use base on the servlet we are extending
			String entityName = context.getRequestContext().getEntityName(); // individual entity to get
			String target = context.getRequestContext().getTarget();  // When writing to property values, this is identifies the property.

			RootEntity entity = _manager.getEntity(entityName);
			if (entity == null)
			{
				throw new InvalidRequestException("Object With This Name Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}

			if (!(entity instanceof IPropertyProvider))
			{
				throw new InvalidRequestException("This Entity Does Not Provide Properties",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{
				// Since we are writing properties manually here, we need to check for permission manually
				IPropertyProvider propertyProvider = (IPropertyProvider)entity;
				// Target "*" writes several properties from the body at once; any other target
				// names a single property. In the batch form, names that are not properties of the
				// entity are skipped silently, in all three request formats.
				if (target.equals("*"))
				{
					HashMap<String, VTQList> pendingWrites = new HashMap<String,VTQList>();
					if (context.getRequestType() == HttpExecutionContext.RequestType.HTML)
					{

						for (String propertyName : context.getRequestContext().getParameters().keySet())
						{
							if (propertyProvider.hasProperty(propertyName))
							{
								IPrimitiveType value = null;

								Object propValue= context.getRequestContext().getParameter(propertyName);
								if (propValue != null)
								{
									value = BaseTypes.ConvertToPrimitive(propValue,propertyProvider.getPropertyType(propertyName));

									if(!pendingWrites.containsKey(propertyName)) {
										pendingWrites.put(propertyName, new VTQList());
									}
									VTQList writeQueue = pendingWrites.get(propertyName);
									// Every value in a batch is stamped with the current server
									// time and GOOD quality.
									writeQueue.add(new VTQ(value,DateTime.now(),QualityStatus.GOOD));
								}
							}
						}
					}
					else if (context.getRequestType() == HttpExecutionContext.RequestType.XML)
					{
						// In XML, each child element of the document element is one value, named
						// by its element name. A repeated element adds another VTQ to the same
						// property's list, in document order.
						ArrayList<org.w3c.dom.Element> eValues = XMLUtilities.getChildElements(context.getRequestContext().getXMLInput().getDocumentElement());
						for (org.w3c.dom.Element eValue : eValues)
						{
							String propertyName = eValue.getNodeName();
							if (propertyProvider.hasProperty(propertyName))
							{
								IPrimitiveType value = null;

								value = VTQ.fromXMLTyped(propertyProvider.getPropertyType(propertyName),eValue).getValue();

								if(!pendingWrites.containsKey(propertyName)) {
									pendingWrites.put(propertyName, new VTQList());
								}
								VTQList writeQueue = pendingWrites.get(propertyName);
								writeQueue.add(new VTQ(value,DateTime.now(),QualityStatus.GOOD));
							}
						}
					}
					else
					{
						Iterator<String> iPropertyNames = context.getRequestContext().getJSONInput().keys();
						while (iPropertyNames.hasNext())
						{
							String propertyName = iPropertyNames.next();
							if (propertyProvider.hasProperty(propertyName))
							{
								IPrimitiveType value = null;
								Object valueObject = context.getRequestContext().getJSONInput().opt(propertyName);
								// JSON nulls, and keys with no value, are skipped rather than
								// written.
								if (valueObject == null || valueObject == JSONObject.NULL)
								{
									continue;
								}
								value = BaseTypes.ConvertToPrimitive(valueObject,propertyProvider.getPropertyType(propertyName));

								if(!pendingWrites.containsKey(propertyName)) {
									pendingWrites.put(propertyName, new VTQList());
								}
								VTQList writeQueue = pendingWrites.get(propertyName);
								writeQueue.add(new VTQ(value,DateTime.now(),QualityStatus.GOOD));
							}
						}
					}
					// check property write permissions
					// Since we are not using the writeProperties method of the entity, do security checks here
					if (entity instanceof IRunTimeSecurableEntity)
					{
						for (String propertyName : pendingWrites.keySet())
						{
							entity.checkRunTimeAuthorization(PermissionTypes.PropertyWrite,propertyName,ThreadLocalContext.getSecurityContext(),false);
						}
					}

					// When no property name matched, an empty map is passed on as is.
					propertyProvider.setPropertiesVTQ(pendingWrites);
				}
				else
				{
					String prop = target;
					// A single-property write to an unknown property is answered with 404.
					if (!propertyProvider.hasProperty(prop)) {
						throw new InvalidRequestException("Unable To Write " + target + " on " + entityName + " - Invalid Property : " + prop + " in " + propertyProvider.getName(), RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
					}
					IPrimitiveType value = null;
					// HTML takes the value from the value parameter. A missing parameter or a
					// failed conversion gives 400.
					if (context.getRequestType() == HttpExecutionContext.RequestType.HTML)
					{
						Object oValue = null;
						oValue = context.getRequestContext().getParameter("value");
						if (oValue == null)
						{
							throw new InvalidRequestException("No Property Value Provided",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						}
						try
						{
							value = BaseTypes.ConvertToPrimitive(oValue,propertyProvider.getPropertyType(prop));
						}
						catch (Exception ex)
						{
							throw new InvalidRequestException("Invalid Property Value Provided: " + ex.getMessage(),RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						}
					}
					else if (context.getRequestType() == HttpExecutionContext.RequestType.XML)
					{
						// In XML the whole document element is parsed as the one value.
						value = VTQ.fromXMLTyped(propertyProvider.getPropertyType(prop),context.getRequestContext().getXMLInput().getDocumentElement()).getValue();
					}
					else
					{
						// In JSON the value must sit under a key equal to the property name; a
						// missing key gives 406.
						Object valueObject = context.getRequestContext().getJSONInput().opt(prop);
						if (valueObject == null)
						{
							throw new InvalidRequestException("JSON Content for " + prop + " Was Not Valid" + characteristic,RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
						}
						value = BaseTypes.ConvertToPrimitive(valueObject,propertyProvider.getPropertyType(prop));
					}
					// A null value writes nothing.
					if (value != null)
					{
						HashMap<String, VTQList> pendingWrites = new HashMap<String, VTQList>();
						VTQList values = new VTQList();
						// Unlike the batch path, this VTQ is built from the value alone, without
						// an explicit time or quality.
						values.add(new VTQ(value));
						pendingWrites.put(prop, values);



						// check property write permissions
						// Since we are not using the writeProperties method of the entity, do security checks here
						if (entity instanceof IRunTimeSecurableEntity)
						{
							for (String propertyName : pendingWrites.keySet())
							{
								entity.checkRunTimeAuthorization(PermissionTypes.PropertyWrite,propertyName,ThreadLocalContext.getSecurityContext(),false);
							}
						}

						propertyProvider.setPropertiesVTQ(pendingWrites);
					}
				}
			}
		}
		else
		{

			// Each handler accepts only its own exact characteristic name, compared
			// case-sensitively, and returns false otherwise. A characteristic no handler claims
			// gets 405.
			if (handleDesignTimePermissionWrite(context)) return;
			if (handleVisibilityPermissionWrite(context)) return;
			if (handleRunTimePermissionWrite(context)) return;

			if (handleInstanceDesignTimePermissionWrite(context)) return;
			if (handleInstanceVisibilityPermissionWrite(context)) return;
			if (handleInstanceRunTimePermissionWrite(context)) return;
			throw new InvalidRequestException("Invalid Request ",RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * This method is used for query sub-elements using a characteristic that requires parameters.  For example, this method is used to query the
	 * property definition of a specific property providing the name of the property in the target variable.
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void handleQuery(HttpExecutionContext context) throws Exception
	{
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		// Properties queries go straight to handleCharacteristicQuery. Other characteristics are
		// tried in turn as permission queries, then permission checks, then a mapped query
		// service, and finally handleCharacteristicQuery.
		if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Properties.name()))
		{
			BaseManager _manager = getManager();    // Get the manager to use base on the servlet we are extending
			String entityName = context.getRequestContext().getEntityName(); // individual entity to get
			// Get the entity requested
			RootEntity entity = _manager.getEntity(entityName);
			if (entity == null) {
				throw new InvalidRequestException("Entity Not Found : [" + entityName + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			handleCharacteristicQuery(entityName,entity,context);
		}
		else
		{
			// Permission queries and checks
			if (handleDesignTimePermissionQuery(context)) return;
			if (handleVisibilityPermissionQuery(context)) return;
			if (handleRunTimePermissionQuery(context)) return;
			if (handleInstanceDesignTimePermissionQuery(context)) return;
			if (handleInstanceVisibilityPermissionQuery(context)) return;
			if (handleInstanceRunTimePermissionQuery(context)) return;
			if (handleDesignTimePermissionCheck(context)) return;
			if (handleVisibilityPermissionCheck(context)) return;

			// Run a service
			BaseManager _manager = getManager();    // Get the manager to use base on the servlet we are extending
			String entityName = context.getRequestContext().getEntityName(); // individual entity to get

			// Get the entity requested
			RootEntity entity = _manager.getEntity(entityName);
			if (entity == null) {
				throw new InvalidRequestException("Entity Not Found : [" + entityName + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}

			String target = context.getRequestContext().getTarget();  // the item being queried

			// See if this service can be invoked as a query
			if (entity instanceof IServiceProvider)
			{
				IServiceProvider sp = ((IServiceProvider) entity);

				// returns null if not found - otherwise get the query service
				ServiceMapping mapping = sp.getInstanceServiceMapping(characteristic);
				if (mapping != null)
				{
					String queryService = mapping.getQueryService();
					if (StringUtilities.isNonEmpty(queryService))
					{
						ServiceDefinition queryServiceDefinition = sp.getInstanceServiceDefinition(queryService);
						if (queryServiceDefinition != null)
						{
							InfoTable result = null;
							try
							{
								ValueCollection values = new ValueCollection();
								// maxItems is passed only when the query service declares it,
								// using the request's maxItems.
								FieldDefinition maxItemsFieldDefinition = queryServiceDefinition.getParameters().getFieldDefinition("maxItems");
								if (maxItemsFieldDefinition != null)
								{
									values.put("maxItems", new NumberPrimitive(context.getMaxItems()));  // use the default set by context
								}
								// now for the target field
								FieldDefinition fieldDefinition = null;
								// The target goes to the first STRING parameter in values() order.
								// Example: with parameters maxItems (a number) and name (a
								// STRING), the request's maxItems and the target are both passed.
								// A service with no STRING parameter is refused with 500.
								for (FieldDefinition fd : queryServiceDefinition.getParameters().values()) {
									if(fd.getBaseType() == BaseTypes.STRING) {
										fieldDefinition = fd;
										break;
									}
								}

								if (fieldDefinition == null)
								{
									throw new InvalidRequestException("Unable to Invoke Service " + queryService + " on " + sp.getName() + " : Service Definition does not have any parameters", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
								}

								values.put(fieldDefinition.getName(), BaseTypes.ConvertToPrimitive(target, fieldDefinition.getBaseType()));

								result = sp.processServiceRequest(queryService, values);
							}
							catch (InvalidRequestException ire)
							{
								throw ire;
							}
							catch (Exception ex)
							{
								String msg = "Unable to Invoke Service " + queryService + " on " + sp.getName();
								throw new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
							}
							processInfoTableOutput(context, result, entityName + " : " + characteristic, null);
							return;
						}
						else
						{
							throw new InvalidRequestException("Unable to Invoke Service " + queryService + " on " + sp.getName() + " : Service Definition does not exist", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
						}
					}
				}
			}
			// Reached when the entity provides no services, or the characteristic has no mapped
			// query service.
			handleCharacteristicQuery(entityName,entity,context);

		}
	}

	/**
	 * This is a helper method used by the list function specific to queries without target parameters
	 * @param entityName name of the entity
	 * @param entity the entity being queried
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void handleCharacteristicList(String entityName,RootEntity entity, HttpExecutionContext context) throws Exception
	{
		// check for characteristic
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic

		// Check the property definition names
		if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Properties.name()))
		{
			if (!(entity instanceof IPropertyProvider))
			{
				throw new InvalidRequestException("This Entity Does Not Provide Properties",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{
				InfoTable infoTable = ((IPropertyProvider)entity).getPropertyValuesAsInfoTable();
				// Property values are shown vertically, and 30 is passed as the HTML refresh rate.
				processInfoTableVerticalOutput(context,infoTable,"Property Listing For " + entityName,null, 30);
			}
		}
		else if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.PropertiesVTQ.name()))
		{
			if (!(entity instanceof IPropertyProvider))
			{
				throw new InvalidRequestException("This Entity Does Not Provide Properties",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{
				InfoTable infoTable = ((IPropertyProvider)entity).getPropertyValuesAsVTQInfoTable();
				processInfoTableVerticalOutput(context,infoTable,"Property Listing For " + entityName,null, 30);
			}
		}
		else if (characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.ServiceDefinitions.name()))
		{
			if (!(entity instanceof IServiceProvider))
			{
				throw new InvalidRequestException("This Entity Does Not Provide Services",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{
				InfoTable infoTable = ((IServiceProvider)entity).getInstanceServiceDefinitions().getNamesAsInfoTable();
				processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(getServletName())+context.getRequestContext().getEntityName() + "/"+BrilabexRelationshipTypes.ServiceDefinitions.name()+"/", "Effective Service Definition Listing For " + entityName,null);
			}
		}
		else if (characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.PropertyDefinitions.name()))
		{
			if (!(entity instanceof IPropertyProvider))
			{
				throw new InvalidRequestException("This Entity Does Not Provide Properties",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{
				InfoTable infoTable = ((IPropertyProvider)entity).getInstancePropertyDefinitions().getNamesAsInfoTable();
				processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(getServletName())+context.getRequestContext().getEntityName() + "/"+BrilabexRelationshipTypes.PropertyDefinitions.name()+"/","Effective Property Definition Listing For " + entityName,null);
			}
		}
		else if (characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.EventDefinitions.name()))
		{
			if (!(entity instanceof IEventProvider))
			{
				throw new InvalidRequestException("This Entity Does Not Provide Events",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{
				InfoTable infoTable = ((IEventProvider)entity).getInstanceEventDefinitions().getNamesAsInfoTable();
				processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(getServletName())+context.getRequestContext().getEntityName() + "/"+BrilabexRelationshipTypes.EventDefinitions.name()+"/","Effective Event Definition Listing For " + entityName,null);
			}
		}
		else if (PermissionTypes.isRunTimePermission(characteristic))
		{
			if (!(entity instanceof IRunTimeSecurable))
			{
				throw new InvalidRequestException("This Entity Does Not Have RunTime Permissions",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{
				// A run-time permission name used as the characteristic lists the current user's
				// permissions of that type on every item, "*".
				InfoTable infoTable = entity.GetPermissionsForCurrentUser(characteristic,"*");
				processInfoTableOutput(context,infoTable,characteristic + " Permission Listing For " + ThreadLocalContext.getSecurityContext().getName() + " On " + entityName,null);
			}
		}
		else
		{
			throw new InvalidRequestException("Invalid Request ",RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * This is a helper method used by the query function specific to queries that require target parameters
	 * @param entityName name of the entity
	 * @param entity the entity being queried
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void handleCharacteristicQuery(String entityName,RootEntity entity, HttpExecutionContext context) throws Exception
	{


		// check for characteristic
		String characteristic = context.getRequestContext().getCharacteristicName(); // characteristic
		String target = context.getRequestContext().getTarget();  // identifies the property or definition being queried

		if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Properties.name()))
		{
			if (!(entity instanceof IPropertyProvider))
			{
				throw new InvalidRequestException("This Entity Does Not Provide Properties",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{
				// check to see if the property is an image
				PropertyDefinition propertyDefinition = ((IPropertyProvider)entity).getInstancePropertyDefinition(target);
				if (propertyDefinition == null)
				{
					throw new InvalidRequestException("Entity [" + entity.getName() + " does not have a property named [" + target + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}

				// Image properties requested as HTML are written as raw bytes. Because the value
				// is read directly, the property read permission is checked by hand first.
				if ((propertyDefinition.getBaseType() == BaseTypes.IMAGE) && context.getResponseType() == HttpExecutionContext.ResponseType.HTML)
				{
					IPropertyProvider propertyProvider = (IPropertyProvider)entity;

					// Do a manual property read permission check
					entity.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyDefinition.getName(), ThreadLocalContext.getSecurityContext(), false);

					ImagePrimitive imagePrimitive = (ImagePrimitive)propertyProvider.getPropertyValue(target);
					context.getResponse().setContentType(imagePrimitive.getMimeType());
					context.getOutputStream().write(imagePrimitive.getValue());
				}
				else
				{
					InfoTable infoTable = ((IPropertyProvider)entity).getPropertyValueAsInfoTable(target);
					processInfoTableOutput(context,infoTable,"Property Value For " + entityName + " : " + target,null);
				}
			}
		}
		else if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.PropertiesVTQ.name()))
		{
			if (!(entity instanceof IPropertyProvider))
			{
				throw new InvalidRequestException("This Entity Does Not Provide Properties",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{

				InfoTable infoTable = ((IPropertyProvider)entity).getPropertyValueAsVTQInfoTable(target);
				processInfoTableOutput(context,infoTable,"Property Value For " + entityName + " : " + target,null);
			}
		}
		else if (characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.PropertyDefinitions.name()))
		{

			if (!(entity instanceof IPropertyProvider))
			{
				throw new InvalidRequestException("This Entity Does Not Provide Properties",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{
				PropertyDefinition pd = ((IPropertyProvider)entity).getInstancePropertyDefinition(target);
				if(pd == null) throw new InvalidRequestException("Property Definition Not Found",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				// Definition queries produce no output for CSV or BINARY responses.
				switch (context.getResponseType())
				{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(pd), entity.getEntityType()+ " : " + entityName + " Property Definition: " + target,null);
					break;
				case XML:
					org.w3c.dom.Document doc = XMLUtilities.createDocument();
					org.w3c.dom.Element element = pd.toXML(doc,BrilabexRelationshipTypes.PropertyDefinition.name());
					doc.appendChild(element);
					processXMLOutput(context, doc);
					break;

				case COMPRESSEDJSON:
				case JSON:
					JSONObject jsonObject = pd.toJSON();
					processJSONOutput(context, jsonObject);
					break;
				}
			}
		}
		else if (characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.ServiceDefinitions.name()))
		{

			if (!(entity instanceof IServiceProvider))
			{
				throw new InvalidRequestException("This Entity Does Not Provide Services",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{

				ServiceDefinition sd = ((IServiceProvider)entity).getInstanceServiceDefinition(target);
				if(sd == null) throw new InvalidRequestException("Service Definition Not Found",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				switch (context.getResponseType())
				{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(sd), entity.getEntityType() + " : " + entityName + " Service Definition: " + target,null);
					break;
				case XML:
					org.w3c.dom.Document doc = XMLUtilities.createDocument();
					org.w3c.dom.Element element = sd.toXML(doc,BrilabexRelationshipTypes.ServiceDefinition.name());
					doc.appendChild(element);
					processXMLOutput(context, doc);
					break;

				case COMPRESSEDJSON:
				case JSON:
					JSONObject jsonObject = sd.toJSON();
					processJSONOutput(context, jsonObject);
					break;
				}
			}
		}
		else if (characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.EventDefinitions.name()))
		{

			if (!(entity instanceof IEventProvider))
			{
				throw new InvalidRequestException("This Entity Does Not Provide Events",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			}
			else
			{

				EventDefinition ed = ((IEventProvider)entity).getInstanceEventDefinition(target);
				if(ed == null) throw new InvalidRequestException("Event Definition Not Found",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				switch (context.getResponseType())
				{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(ed), entity.getEntityType() + " : " + entityName + " Event Definition: " + target,null);
					break;
				case XML:
					org.w3c.dom.Document doc = XMLUtilities.createDocument();
					org.w3c.dom.Element element = ed.toXML(doc,BrilabexRelationshipTypes.EventDefinition.name());
					doc.appendChild(element);
					processXMLOutput(context, doc);
					break;

				case COMPRESSEDJSON:
				case JSON:
					JSONObject jsonObject = ed.toJSON();
					processJSONOutput(context, jsonObject);
					break;
				}
			}
		}
		else if (PermissionTypes.isRunTimePermission(characteristic))
		{
			// Same as the list form, but limited to the target item.
			InfoTable infoTable = entity.GetPermissionsForCurrentUser(characteristic,target);
			processInfoTableOutput(context,infoTable,characteristic + " Permission Listing For " + ThreadLocalContext.getSecurityContext().getName() + " On " + entityName + ":" + target,null);
		}
		else
		{
			throw new InvalidRequestException("Invalid Request ",RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}



	/**
	 * Returns all the links (interfaces) associated with this entity as an HTMLHyperlinkCollection.  This can be
	 * overridden by the specific BaseService implementation if entity specific links must be trapped.
	 * @param entity to process
	 * @return an HTMLHyperlinkCollection containing the links for this entity.
	 */
	protected HTMLHyperlinkCollection getEntityLinks(RootEntity entity)
	{
		// Links are added for every interface and class the entity matches, so one entity can get
		// several groups. Each URL is the collection base URL, then the entity name, the
		// characteristic and a trailing slash.
		HTMLHyperlinkCollection links = new HTMLHyperlinkCollection();
		if (entity instanceof IPropertyProvider)
		{
			links.put("Property Definitions",RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName()+"/"+BrilabexRelationshipTypes.PropertyDefinitions.name()+"/");
			links.put("Current Property Values",RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName()+"/"+RESTAPIConstants.Characteristic.Properties.name()+"/");
		}
		if (entity instanceof IServiceProvider)
		{
			links.put("Service Definitions",RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName()+"/"+BrilabexRelationshipTypes.ServiceDefinitions.name()+"/");
		}
		if (entity instanceof IEventProvider)
		{
			links.put("Event Definitions",RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName()+"/"+BrilabexRelationshipTypes.EventDefinitions.name()+"/");
		}
		if (entity instanceof DataShape)
		{
			links.put("Field Definitions",RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName()+"/"+BrilabexRelationshipTypes.FieldDefinitions.name()+"/");
		}
		if (entity instanceof IImplementableEntity)
		{
			links.put("Implementing Things",RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName()+"/"+ "ImplementingThings"+"/");
			links.put("Implementing Things With Data",RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName()+"/"+ "ImplementingThingsWithData"+"/");
		}
		if (entity instanceof Group)
		{
			links.put("Group Members",RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName()+"/"+BrilabexRelationshipTypes.Members.name()+"/");
		}
		if (entity instanceof Menu)
		{
			links.put("Menu Items",RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName()+"/"+BrilabexRelationshipTypes.MenuItems.name()+"/");
		}
		if (entity instanceof Vocabulary)
		{
			links.put("Vocabulary Terms",RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName()+"/"+BrilabexRelationshipTypes.VocabularyTerms.name()+"/");
			links.put("Vocabulary Term Usage", RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName() + "/" + "VocabularyTermUsage" + "/");
		}
		if (entity instanceof ThingPackage)
		{
			links.put("Handler Definitions",RESTAPIConstants.buildBaseURL(getServletName()) + entity.getName()+"/"+BrilabexRelationshipTypes.HandlerDefinitions.name()+"/");
		}
		return links;
	}


	/**
	 * Some http based clients may not easily support inspection for design time permissions.  The design time permission check
	 * allows the requester to ask a very specific question in the form of ThingName/DesignTimePermissionCheck/[DesignTimePermissionName]
	 * and the server will return an infotable with a single boolean value set to true or false depending on whether the user
	 * has the specified design time permission on their current security context.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a design time permission check, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleDesignTimePermissionCheck(HttpExecutionContext context) throws Exception
	{
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		// Returning false lets the caller try the next handler. Once the characteristic matches,
		// this method answers the request or throws.
		if (!characteristic.equals("DesignTimePermissionCheck")) return false;

		// Construct Permission Type
		String target = context.getRequestContext().getTarget();  // the permission type name
		if (StringUtilities.isNullOrEmpty(target)) {
			throw new InvalidRequestException("No Permission Type Specified",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		PermissionTypes permissionType = null;
		try {
			// valueOf must match a constant name exactly. An unknown name and a permission that is
			// not design time both give 400.
			permissionType = PermissionTypes.valueOf(target);
			if (!permissionType.isDesignTimePermission(permissionType.code())) {
				throw new InvalidRequestException("Invalid Permission Type",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}
		} catch(Exception ex) {
			throw new InvalidRequestException("Invalid Permission Type",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// Construct the object
		String entityName = context.getRequestContext().getEntityName();
		IDesignTimeSecurable entity = null;
		// The manager comes from the entity type in the request, not from this servlet's name.
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// "*" checks against the collection rather than a single entity.
		if (entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}


		// Make the check
		boolean isPermitted;
		// Any exception from the check, not only an authorization failure, is reported as not
		// permitted.
		try {
			manager.checkDesignTimePermission(permissionType,entity,false);
			isPermitted = true;
		} catch(Exception ex) {
			isPermitted = false;
		}
		// The answer is a one-row infotable with a single boolean field named Permitted.
		InfoTable permissions = InfoTableUtilities.createInfoTableFromPrimitive("Permitted",new BooleanPrimitive(isPermitted));
		processInfoTableOutput(context,permissions,"Design Time Permission Listing For " + entityName,null);
		return true;
	}

	/**
	 * This method is used for query sub-elements from a design time security perspective. For example, this a single
	 * design time permission on an individual Entity or permissions on a whole collection.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a design time permission request at the entity level, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleDesignTimePermissionQuery(HttpExecutionContext context) throws Exception
	{
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.DesignTimePermissions.name())) return false;

		// Construct the object
		String entityName = context.getRequestContext().getEntityName();
		IDesignTimeSecurable entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Read permission on the entity or collection is needed to see its permissions.
		manager.checkReadPermission(entity, false);

		switch (context.getResponseType())
		{
		case HTML:
			InfoTable permissions = entity.getDesignTimePermissions().toInfoTable();
			processInfoTableOutput(context,permissions,"Design Time Permission Listing For " + entityName,null);
			break;
		case XML:
			org.w3c.dom.Document doc = XMLUtilities.createDocument();
			org.w3c.dom.Element element = entity.getDesignTimePermissions().toXML(doc,BrilabexRelationshipTypes.DesignTimePermissions.name());
			doc.appendChild(element);
			processXMLOutput(context, doc);
			break;

		case COMPRESSEDJSON:
		case JSON:
			JSONObject jsonObject = entity.getDesignTimePermissions().toJSON();
			processJSONOutput(context, jsonObject);
			break;
		}


		return true;
	}

	/**
	 * This method is used for queries from a design time security perspective on instance specific items as opposed to the whole class.
	 * For example, this a single design time permission on an individual Instance or permissions on a particular collection.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a design time permission request at the instance level, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleInstanceDesignTimePermissionQuery(HttpExecutionContext context) throws Exception
	{
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.InstanceDesignTimePermissions.name())) return false;

		// Construct the object
		String entityName = context.getRequestContext().getEntityName();
		Object entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if (!(entity instanceof IInstanceDesignTimeSecurable)) {
			throw new InvalidRequestException("Instance Permissions Not Valid For : [" + entityName + "]",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		manager.checkReadPermission((IDesignTimeSecurable)entity,false);
		IInstanceDesignTimeSecurable securableEntity = (IInstanceDesignTimeSecurable)entity;
		switch (context.getResponseType())
		{
		case HTML:
			InfoTable permissions = securableEntity.getInstanceDesignTimePermissions().toInfoTable();
			processInfoTableOutput(context,permissions,"Instance Design Time Permission Listing For " + entityName,null);
			break;
		case XML:
			org.w3c.dom.Document doc = XMLUtilities.createDocument();
			// Instance permissions are serialized under the same element name as the class-level
			// design time permissions.
			org.w3c.dom.Element element = securableEntity.getInstanceDesignTimePermissions().toXML(doc,BrilabexRelationshipTypes.DesignTimePermissions.name());
			doc.appendChild(element);
			processXMLOutput(context, doc);
			break;

		case COMPRESSEDJSON:
		case JSON:
			JSONObject jsonObject = securableEntity.getInstanceDesignTimePermissions().toJSON();
			processJSONOutput(context, jsonObject);
			break;
		}

		return true;
	}

	/**
	 * This method is used for updating the design time security perspective of an Entity.
	 * @param context the http execution context associated with the request
	 * @return boolean.  True if the request was handle, false otherwise.
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleDesignTimePermissionWrite(HttpExecutionContext context) throws Exception
	{
		// Handle Design Time Permission Writes
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.DesignTimePermissions.name())) return false;

		// Construct the object
		String entityName = context.getRequestContext().getEntityName();
		IDesignTimeSecurable entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Writing permissions needs update permission on the target.
		manager.checkUpdatePermission(entity,false);

		DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
		// Permissions can only be written from an XML or JSON body.
		if (context.getRequestType() == HttpExecutionContext.RequestType.HTML)
		{
			throw new InvalidRequestException("HTML Format Not Supported",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		else
		{
			if (context.getRequestType() == HttpExecutionContext.RequestType.XML)
			{
				permissions = DesignTimePermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
			}
			else
			{
				permissions = DesignTimePermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
			}
			if (permissions == null)
			{
				throw new InvalidRequestException("Invalid Content",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		// Now security check our data
		SecurityUtilities.validateDesignTimePermissions(permissions);
		// The validation on the line above runs before the set, so a validation that throws stops
		// before anything is applied or persisted.
		entity.setDesignTimePermissions(permissions);
		entity.persistDesignTimePermissions();
		return true;
	}

	/**
	 * This method is used for update instance specific items from a design time security perspective as opposed to the whole class.
	 * For example, this sets a design time permission on an individual Instance or permissions on a particular collection.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a design time permission request at the instance level, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleInstanceDesignTimePermissionWrite(HttpExecutionContext context) throws Exception
	{
		// Handle Instance Design Time Permission Writes
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.InstanceDesignTimePermissions.name())) return false;

		// Construct the object
		String entityName = context.getRequestContext().getEntityName();
		Object entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if (!(entity instanceof IInstanceDesignTimeSecurable)) {
			throw new InvalidRequestException("Instance Permissions Not Valid For This Entity Type or Name : [" + entityName + "]",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// The cast to IDesignTimeSecurable fails with ClassCastException for an object that does
		// not implement it, and service() answers that with 500.
		manager.checkUpdatePermission((IDesignTimeSecurable)entity,false);

		DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
		if (context.getRequestType() == HttpExecutionContext.RequestType.HTML)
		{
			throw new InvalidRequestException("HTML Format Not Supported",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		else
		{
			if (context.getRequestType() == HttpExecutionContext.RequestType.XML)
			{
				permissions = DesignTimePermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
			}
			else
			{
				permissions = DesignTimePermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
			}
			if (permissions == null)
			{
				throw new InvalidRequestException("Invalid Content",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		// Now security check our data
		SecurityUtilities.validateDesignTimePermissions(permissions);
		IInstanceDesignTimeSecurable securableEntity = (IInstanceDesignTimeSecurable)entity;
		securableEntity.setInstanceDesignTimePermissions(permissions);
		securableEntity.persistInstanceDesignTimePermissions();
		return true;
	}

	/**
	 * Some http based clients may not easily support inspection for visibility permissions.  The visibility permission check
	 * allows the requester to ask a very specific question in the form of ThingName/VisibilityPermissionCheck/[VisibilityPermissionName]
	 * and the server will return an infotable with a single boolean value set to true or false depending on whether the user
	 * has the specified visibility permission on their current security context.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a visibility permission check, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleVisibilityPermissionCheck(HttpExecutionContext context) throws Exception
	{
		// Handle Visibility Permission Checks
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals("VisibilityPermissionCheck")) return false;

		// Construct Permission Type
		String target = context.getRequestContext().getTarget();  // the permission type name
		if (StringUtilities.isNullOrEmpty(target)) {
			throw new InvalidRequestException("No Permission Type Specified",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		PermissionTypes permissionType = null;
		try {
			permissionType = PermissionTypes.valueOf(target);
			// Same flow as the design time check, using the visibility permission test.
			if (!permissionType.isVisibilityPermission(permissionType.code())) {
				throw new InvalidRequestException("Invalid Permission Type",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}
		} catch(Exception ex) {
			throw new InvalidRequestException("Invalid Permission Type",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// Construct the object
		String entityName = context.getRequestContext().getEntityName();
		IVisibilitySecurable entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}


		// Make the check
		boolean isPermitted;
		try {
			manager.checkVisibilityPermission(permissionType,entity,false);
			isPermitted = true;
		} catch(Exception ex) {
			isPermitted = false;
		}
		InfoTable permissions = InfoTableUtilities.createInfoTableFromPrimitive("Permitted",new BooleanPrimitive(isPermitted));
		processInfoTableOutput(context,permissions,"Visibility Permission Listing For " + entityName,null);
		return true;
	}

	/**
	 * This method is used for query sub-elements from a visibility security perspective. For example, this a single
	 * visibility permission on an individual Entity or permissions on a whole collection.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a visibility permission request at the entity level, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleVisibilityPermissionQuery(HttpExecutionContext context) throws Exception
	{

		// Handle Visibility permission queries
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.VisibilityPermissions.name())) return false;

		// Construct the object
		String entityName = context.getRequestContext().getEntityName();
		IVisibilitySecurable entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Visibility permissions are read under design time read permission, through the cast to
		// IDesignTimeSecurable.
		manager.checkReadPermission((IDesignTimeSecurable)entity, false);

		switch (context.getResponseType())
		{
		case HTML:
			InfoTable permissions = entity.getVisibilityPermissions().toInfoTable();
			processInfoTableOutput(context,permissions,"Visibility Permission Listing For " + entityName,null);
			break;
		case XML:
			org.w3c.dom.Document doc = XMLUtilities.createDocument();
			org.w3c.dom.Element element = entity.getVisibilityPermissions().toXML(doc,BrilabexRelationshipTypes.VisibilityPermissions.name());
			doc.appendChild(element);
			processXMLOutput(context, doc);
			break;

		case COMPRESSEDJSON:
		case JSON:
			JSONObject jsonObject = entity.getVisibilityPermissions().toJSON();
			processJSONOutput(context, jsonObject);
			break;
		}


		return true;
	}

	/**
	 * This method is used for queries from a visibility security perspective on instance specific items as opposed to the whole class.
	 * For example, this a single visibility permission on an individual Instance or permissions on a particular collection.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a visibility permission request at the instance level, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleInstanceVisibilityPermissionQuery(HttpExecutionContext context) throws Exception
	{
		// Handle Instance Visibility Permission queries
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.InstanceVisibilityPermissions.name())) return false;

		// Construct the object
		String entityName = context.getRequestContext().getEntityName();
		Object entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if (!(entity instanceof IInstanceVisibilitySecurable)) {
			throw new InvalidRequestException("Instance Permissions Not Valid For : [" + entityName + "]",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		manager.checkReadPermission((IDesignTimeSecurable)entity,false);

		IInstanceVisibilitySecurable securableEntity = (IInstanceVisibilitySecurable)entity;
		switch (context.getResponseType())
		{
		case HTML:
			InfoTable permissions = securableEntity.getInstanceVisibilityPermissions().toInfoTable();
			processInfoTableOutput(context,permissions,"Instance Visibility Permission Listing For " + entityName,null);
			break;
		case XML:
			org.w3c.dom.Document doc = XMLUtilities.createDocument();
			// Serialized under the VisibilityPermissions element name, the same as the class-level
			// permissions.
			org.w3c.dom.Element element = securableEntity.getInstanceVisibilityPermissions().toXML(doc,BrilabexRelationshipTypes.VisibilityPermissions.name());
			doc.appendChild(element);
			processXMLOutput(context, doc);
			break;

		case COMPRESSEDJSON:
		case JSON:
			JSONObject jsonObject = securableEntity.getInstanceVisibilityPermissions().toJSON();
			processJSONOutput(context, jsonObject);
			break;
		}

		return true;
	}

	/**
	 * This method is used for updating the visibility aspects of an Entity.
	 * @param context the http execution context associated with the request
	 * @return boolean.  True if the request was handle, false otherwise.
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleVisibilityPermissionWrite(HttpExecutionContext context) throws Exception
	{

		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.VisibilityPermissions.name())) return false;

		// Construct the object
		String entityName = context.getRequestContext().getEntityName();
		IVisibilitySecurable entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		manager.checkUpdatePermission((IDesignTimeSecurable)entity,false);

		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
		if (context.getRequestType() == HttpExecutionContext.RequestType.HTML)
		{
			throw new InvalidRequestException("HTML Format Not Supported",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		else
		{
			if (context.getRequestType() == HttpExecutionContext.RequestType.XML)
			{
				permissions = VisibilityPermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
			}
			else
			{
				permissions = VisibilityPermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
			}
			if (permissions == null)
			{
				throw new InvalidRequestException("Invalid Content",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		// Now security check our data
		SecurityUtilities.validateVisibilityPermissions(permissions);
		entity.setVisibilityPermissions(permissions);
		entity.persistVisibilityPermissions();
		return true;
	}

	/**
	 * This method is used for update instance specific items from a visibility security perspective as opposed to the whole class.
	 * For example, this sets a visibility permission on an individual Instance or permissions on a particular collection.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a visibility permission request at the instance level, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleInstanceVisibilityPermissionWrite(HttpExecutionContext context) throws Exception
	{
		// Handle Instance Visibility Permission Writes
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.InstanceVisibilityPermissions.name())) return false;

		// Construct the object
		String entityName = context.getRequestContext().getEntityName();
		Object entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if (!(entity instanceof IInstanceVisibilitySecurable)) {
			throw new InvalidRequestException("Instance Permissions Not Valid For This Entity Type or Name : [" + entityName + "]",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		manager.checkUpdatePermission((IDesignTimeSecurable)entity,false);

		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
		if (context.getRequestType() == HttpExecutionContext.RequestType.HTML)
		{
			throw new InvalidRequestException("HTML Format Not Supported",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		else
		{
			if (context.getRequestType() == HttpExecutionContext.RequestType.XML)
			{
				permissions = VisibilityPermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
			}
			else
			{
				permissions = VisibilityPermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
			}
			if (permissions == null)
			{
				throw new InvalidRequestException("Invalid Content",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		// Now security check our data
		SecurityUtilities.validateVisibilityPermissions(permissions);
		IInstanceVisibilitySecurable securableEntity = (IInstanceVisibilitySecurable)entity;
		securableEntity.setInstanceVisibilityPermissions(permissions);
		securableEntity.persistInstanceVisibilityPermissions();
		return true;
	}

	/**
	 * This method is used to query the run time permissions of an individual Entity or of the whole collection.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a runtime permission request at the entity level, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleRunTimePermissionQuery(HttpExecutionContext context) throws Exception
	{
		// Handle Run Time Permission queries
		String entityName = context.getRequestContext().getEntityName();
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		String target = context.getRequestContext().getTarget();  // must be *
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.RunTimePermissions.name())) return false;
		// The target must be "*", otherwise 404; single run-time permission entries cannot be
		// addressed here.
		if (!target.equals("*"))
		{
			throw new InvalidRequestException("Invalid Run Time Permission Target Specified",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		IRunTimeSecurable entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		RootEntityCollection entityCollection = manager.getEntityCollection();
		// The collection must support run-time permissions even when a single entity is named, so
		// otherwise the whole entity type is refused.
		if (!(entityCollection instanceof IRunTimeSecurable)) {
			throw new InvalidRequestException("Invalid Entity Type For Runtime Permissions",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{

			entity = manager.getEntityCollection();
		} else {
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		manager.checkReadPermission((IDesignTimeSecurable)entity,false);


		switch (context.getResponseType())
		{
		case HTML:
			InfoTable permissionsTable = entity.getRunTimePermissions().toInfoTable();
			processInfoTableOutput(context,permissionsTable,"Run Time Permission Listing For " + entityName,null);
			break;
		case XML:
			org.w3c.dom.Document doc = XMLUtilities.createDocument();
			org.w3c.dom.Element element = entity.getRunTimePermissions().toXML(doc,BrilabexRelationshipTypes.RunTimePermissions.name());
			doc.appendChild(element);
			processXMLOutput(context, doc);
			break;

		case COMPRESSEDJSON:
		case JSON:
			JSONObject jsonObject = entity.getRunTimePermissions().toJSON();
			processJSONOutput(context, jsonObject);
			break;
		}

		return true;
	}

	/**
	 * This method is used to query for run time permissions at the instance level.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a runtime permission request at the instance level, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleInstanceRunTimePermissionQuery(HttpExecutionContext context) throws Exception
	{
		// Handle Instance Run Time Permission queries
		String entityName = context.getRequestContext().getEntityName();
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		String target = context.getRequestContext().getTarget();  // must be *
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.InstanceRunTimePermissions.name())) return false;

		if (!target.equals("*"))
		{
			throw new InvalidRequestException("Invalid Instance Run Time Permission Target Specified",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		Object entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{

			entity = manager.getEntityCollection();
		} else {
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if (!(entity instanceof IInstanceRunTimeSecurable)) {
			throw new InvalidRequestException("Instance Permissions Not Valid For : [" + entityName + "]",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		manager.checkReadPermission((IDesignTimeSecurable)entity,false);


		IInstanceRunTimeSecurable securableEntity = (IInstanceRunTimeSecurable)entity;
		switch (context.getResponseType())
		{
		case HTML:
			InfoTable permissionsTable = securableEntity.getInstanceRunTimePermissions().toInfoTable();
			processInfoTableOutput(context,permissionsTable,"Run Time Permission Listing For " + entityName,null);
			break;
		case XML:
			org.w3c.dom.Document doc = XMLUtilities.createDocument();
			// Instance run-time permissions use the RunTimePermissions element name and the same
			// HTML title as the class-level ones.
			org.w3c.dom.Element element = securableEntity.getInstanceRunTimePermissions().toXML(doc,BrilabexRelationshipTypes.RunTimePermissions.name());
			doc.appendChild(element);
			processXMLOutput(context, doc);
			break;

		case COMPRESSEDJSON:
		case JSON:
			JSONObject jsonObject = securableEntity.getInstanceRunTimePermissions().toJSON();
			processJSONOutput(context, jsonObject);
			break;
		}

		return true;
	}

	/**
	 * This method is used for updating the run time permissions of an individual Entity or of the whole collection.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a runtime permission request at the entity level, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleRunTimePermissionWrite(HttpExecutionContext context) throws Exception
	{

		// Handle Run Time Permission Writes
		String entityName = context.getRequestContext().getEntityName();
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		String target = context.getRequestContext().getTarget();  // must be *
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.RunTimePermissions.name())) return false;
		if (!target.equals("*"))
		{
			throw new InvalidRequestException("Invalid Run Time Permission Target Specified",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		IRunTimeSecurable entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		RootEntityCollection entityCollection = manager.getEntityCollection();
		if (!(entityCollection instanceof IRunTimeSecurable)) {
			throw new InvalidRequestException("Invalid Entity Type For Runtime Permissions",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if (entityName.equals("*"))
		{

			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		manager.checkUpdatePermission((IDesignTimeSecurable)entity,false);

		RunTimePermissionCollection permissions = new RunTimePermissionCollection();
		if (context.getRequestType() == HttpExecutionContext.RequestType.HTML)
		{
			throw new InvalidRequestException("HTML Format Not Supported",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		else
		{
			if (context.getRequestType() == HttpExecutionContext.RequestType.XML)
			{
				permissions = RunTimePermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
			}
			else
			{
				permissions = RunTimePermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
			}
			if (permissions == null)
			{
				throw new InvalidRequestException("Invalid Content",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		// Now security check our data
		SecurityUtilities.validateRunTimePermissions(permissions);
		entity.setRunTimePermissions(permissions);
		entity.persistRunTimePermissions();
		return true;
	}

	/**
	 * This method is used for updating run time permissions at the instance level, on an individual Instance
	 * or on a particular collection.
	 * @param context the http execution context associated with the request
	 * @return boolean.  Returns true if the request is a runtime permission request at the instance level, false otherwise
	 * @throws Exception if an error occurs processing the request.
	 */
	protected boolean handleInstanceRunTimePermissionWrite(HttpExecutionContext context) throws Exception
	{
		// Handle Instance  Run Time Permission Writes
		String entityName = context.getRequestContext().getEntityName();
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		String target = context.getRequestContext().getTarget();  // must be *
		if (StringUtilities.isNullOrEmpty(characteristic)) return false;
		if (!characteristic.equals(BrilabexRelationshipTypes.InstanceRunTimePermissions.name())) return false;
		if (!target.equals("*"))
		{
			throw new InvalidRequestException("Invalid Run Time Permission Target Specified",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Construct the object
		Object entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}
		if (entity == null) {
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if (!(entity instanceof IInstanceRunTimeSecurable)) {
			throw new InvalidRequestException("Instance Permissions Not Valid For : [" + entityName + "]",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		manager.checkUpdatePermission((IDesignTimeSecurable)entity,false);


		RunTimePermissionCollection permissions = new RunTimePermissionCollection();
		if (context.getRequestType() == HttpExecutionContext.RequestType.HTML)
		{
			throw new InvalidRequestException("HTML Format Not Supported",RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		else
		{
			if (context.getRequestType() == HttpExecutionContext.RequestType.XML)
			{
				permissions = RunTimePermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
			}
			else
			{
				permissions = RunTimePermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
			}
			if (permissions == null)
			{
				throw new InvalidRequestException("Invalid Content",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		// Now security check our data
		SecurityUtilities.validateRunTimePermissions(permissions);
		IInstanceRunTimeSecurable securableEntity = (IInstanceRunTimeSecurable)entity;

		securableEntity.setInstanceRunTimePermissions(permissions);
		securableEntity.persistInstanceRunTimePermissions();
		return true;
	}

	/**
	 * Services invocation
	 * This method is used to invoke a service or fire an event.
	 * The request can be HTML encoded, XML or JSON.
	 * @param context the http execution context associated with the request
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void handleInvoke(HttpExecutionContext context) throws Exception
	{
		// get the entity
		RootEntity entity = getManager().getEntity(context.getRequestContext().getEntityName());
		// The entity is looked up before the URL is validated, so a missing entity gives 404 even
		// for a malformed service URL.
		if (entity == null) {
			throw new InvalidRequestException("Entity Not Found : [" + context.getRequestContext().getEntityName() + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// Get the characteristic and the target
		String characteristic = context.getRequestContext().getCharacteristicName();  // characteristic
		String target = context.getRequestContext().getTarget();  // the service or event name
		// Both a characteristic (Services or Events) and a target naming the service or event are
		// required.
		if (StringUtilities.isNullOrEmpty(characteristic) || StringUtilities.isNullOrEmpty(target))
		{
			throw new InvalidRequestException("Invalid Service URL",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Services.name()))
		{
			if (!(entity instanceof IServiceProvider)) {
				throw new InvalidRequestException("Entity [" + entity.getName() + "] does not provide services",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}

			IServiceProvider serviceProvider = (IServiceProvider)entity;
			String serviceName = target;

			ServiceDefinition serviceDefinition = serviceProvider.getInstanceServiceDefinition(serviceName);
			if(serviceDefinition == null) {
				throw new InvalidRequestException("Invalid service name: " + serviceName,RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}

			// Pick up the input parameters
			ValueCollection values = new ValueCollection();

			// Each declared parameter is taken from a URL parameter first, then from the XML or
			// JSON body, then from its default value aspect. A parameter found nowhere is left
			// out. HTML requests use URL parameters and defaults only. Request types without a
			// case here send the service no parameters.
			switch(context.getRequestType()) {
			case HTML:
				for( FieldDefinition field : serviceDefinition.getParameters().values() ) {
					if(context.getRequestContext().getParameter(field.getName()) != null) {
						values.put(field.getName(), BaseTypes.ConvertToPrimitive(context.getRequestContext().getParameter(field.getName()),field.getBaseType()));
					} else if(field.getAspects().getDefaultValueAspect() != null) {
						values.put(field.getName(),field.getAspects().getDefaultValueAspect());
					}
				}
				break;

			case XML:
				try {
					for( FieldDefinition field : serviceDefinition.getParameters().values() ) {
						if(context.getRequestContext().getParameter(field.getName()) != null) {
							values.put(field.getName(), BaseTypes.ConvertToPrimitive(context.getRequestContext().getParameter(field.getName()),field.getBaseType()));
						} else {
							// Body values are looked up under the document element by the
							// parameter's name.
							org.w3c.dom.Element eValue = XMLUtilities.getChildElementByTagName(context.getRequestContext().getXMLInput().getDocumentElement(),field.getName());
							if(eValue != null) {
								values.put(field.getName(), BaseTypes.ConvertXMLToPrimitive(eValue,field.getBaseType()));
							} else {
								if(field.getAspects().getDefaultValueAspect() != null) {
									values.put(field.getName(),field.getAspects().getDefaultValueAspect());
								}
							}
						}
					}
				} catch(Exception eParse) {
					throw new InvalidRequestException("Unable To Parse XML Request",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
				}
				break;

			case JSON:
				try {
					JSONObject jsonObject = context.getRequestContext().getJSONInput();
					for( FieldDefinition field : serviceDefinition.getParameters().values() ) {
						if(context.getRequestContext().getParameter(field.getName()) != null) {
							values.put(field.getName(), BaseTypes.ConvertToPrimitive(context.getRequestContext().getParameter(field.getName()),field.getBaseType()));
						} else {
							// opt returns null for a missing key, so such parameters fall back to
							// their default.
							if(jsonObject.opt(field.getName()) != null) {
								values.put(field.getName(), BaseTypes.ConvertToPrimitive(jsonObject.get(field.getName()),field.getBaseType()));
							} else {
								if(field.getAspects().getDefaultValueAspect() != null) {
									values.put(field.getName(),field.getAspects().getDefaultValueAspect());
								}
							}
						}
					}
				} catch(Exception eParse) {
					throw new InvalidRequestException("Unable To Parse JSON Request",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
				}
				break;

			}
			InfoTable result = null;
			try
			{
				// Permission check
				if (entity instanceof IRunTimeSecurableEntity)
				{
					// Authorization is checked after the parameters are parsed, so a malformed
					// body is reported as 406 before any permission failure.
					entity.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke,serviceName,ThreadLocalContext.getSecurityContext(),false);
				}
				result = serviceProvider.processServiceRequest(serviceName, values);


			}
			catch (InvalidRequestException ire)
			{
				throw ire;
			}
			catch (Exception ex)
			{
				// Other failures become 500, with the original message appended.
				String msg = "Unable to Invoke Service " + serviceDefinition.getName() + " on " + serviceProvider.getName() + " : " + ex.getMessage();
				throw new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
			}

			switch (context.getResponseType())
			{
			case HTML:
				// An IMAGE result is written as raw bytes from the first row, in the field named
				// after the result type.
				if( (serviceDefinition.getResultType() != null) && (serviceDefinition.getResultType().getBaseType() == BaseTypes.IMAGE) ) {
					ImagePrimitive imagePrimitive = (ImagePrimitive)result.getRow(0).getPrimitive(serviceDefinition.getResultType().getName());
					context.getResponse().setContentType(imagePrimitive.getMimeType());
					context.getOutputStream().write(imagePrimitive.getValue());
					return;
				}
				else if( (serviceDefinition.getResultType() != null) && (serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING)) {
					NamedValueCollection hmProps = new NamedValueCollection();
					hmProps.put("StartBody",new Boolean(true));
					hmProps.put("EndBody",new Boolean(true));
					// The title uses the entity's toString.
					hmProps.put("Title","BrilaBex: Thing " + entity + " : Response From Execution Of " + serviceName);
					hmProps.put("Heading",serviceName);
					hmProps.put("Stylesheet","/Brilabex/css/thingworxapi.css");
					InfoTableHTMLConverter itHTMLConverter = new InfoTableHTMLConverter();
					itHTMLConverter.toWriter(context.getWriter(),result,hmProps);
				}
				break;
			case XML:
				// An XML result is written as the document itself, not wrapped in an infotable.
				if( (serviceDefinition.getResultType() != null) && (serviceDefinition.getResultType().getBaseType() == BaseTypes.XML) ) {
					org.w3c.dom.Document doc = (org.w3c.dom.Document)result.getRow(0).getValue(serviceDefinition.getResultType().getName());
					XMLUtilities.outputXMLDoc(doc, context.getWriter());
				} else if( (serviceDefinition.getResultType() != null) && (serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING)) {
					NamedValueCollection hmXMLProps = new NamedValueCollection();
					hmXMLProps.put("DocumentName",serviceName);
					InfoTableXMLConverter infoTableXMLConverter = new InfoTableXMLConverter();
					infoTableXMLConverter.toWriter(context.getWriter(),result,hmXMLProps);
				}
				break;
			case COMPRESSEDJSON:
				// A JSON result is written as the object itself, for both JSON and COMPRESSEDJSON
				// responses.
				if( (serviceDefinition.getResultType() != null) && (serviceDefinition.getResultType().getBaseType() == BaseTypes.JSON) ) {
					JSONObject json = (JSONObject)result.getRow(0).getValue(serviceDefinition.getResultType().getName());
					JSONUtilities.writeJSON(json, context.getWriter());
					context.getWriter().flush();
				} else if( (serviceDefinition.getResultType() != null) && (serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING)) {
					InfoTableCompressedJSONConverter infoTableJSONConverter = new InfoTableCompressedJSONConverter();
					infoTableJSONConverter.toWriter(context.getWriter(),result,new NamedValueCollection());
				}
				break;
			case JSON:
				if( (serviceDefinition.getResultType() != null) && (serviceDefinition.getResultType().getBaseType() == BaseTypes.JSON) ) {
					JSONObject json = (JSONObject)result.getRow(0).getValue(serviceDefinition.getResultType().getName());
					JSONUtilities.writeJSON(json, context.getWriter());
					context.getWriter().flush();
				} else if( (serviceDefinition.getResultType() != null) && (serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING)) {
					InfoTableJSONConverter infoTableJSONConverter = new InfoTableJSONConverter();
					infoTableJSONConverter.toWriter(context.getWriter(),result,new NamedValueCollection());
				}
				break;
			case CSV:
				if( (serviceDefinition.getResultType() != null) && (serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING)) {
					InfoTableCSVConverter infoTableCSVConverter = new InfoTableCSVConverter();
					infoTableCSVConverter.toWriter(context.getWriter(),result,new NamedValueCollection());
				}
				break;
			case BINARY:
				if( (serviceDefinition.getResultType() != null) && (serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING)) {
					InfoTableBinaryConverter infoTableBinaryConverter = new InfoTableBinaryConverter();
					infoTableBinaryConverter.toStream(context.getOutputStream(),result,null);
				}
				break;
			}

		}
		else if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Events.name()))
		{
			if (!(entity instanceof IEventProvider)) {
				throw new InvalidRequestException("Entity [" + entity.getName() + "] does not provide events",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}

			IEventProvider eventProvider = (IEventProvider)entity;
			String eventName = target;

			// This both authorizes the current user and returns the event definition that the
			// parameters are built from.
			EventDefinition eventDefinition = SecurityUtilities.checkEventInvokeAuthorization(eventProvider, eventName,ThreadLocalContext.getSecurityContext(),false);

			// Manually process the event
			// Pick up the input parameters
			ValueCollection values = new ValueCollection();
			switch(context.getRequestType()) {
			case HTML:
				// HTML events fill missing fields from default value aspects. The XML and JSON
				// paths replace values wholesale with the typed conversion of the body, the JSON
				// one through fromJSONTypedWithoutDefaults.
				for( FieldDefinition field : MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), eventDefinition).getFields().values() ) {
					if(context.getRequestContext().getParameter(field.getName()) != null) {
						values.put(field.getName(), BaseTypes.ConvertToPrimitive(context.getRequestContext().getParameter(field.getName()),field.getBaseType()));
					} else if(field.getAspects().getDefaultValueAspect() != null) {
						values.put(field.getName(),field.getAspects().getDefaultValueAspect());
					}
				}
				break;

			case XML:
				try {
					org.w3c.dom.Element docElement = context.getRequestContext().getXMLInput().getDocumentElement();
					values = ValueCollection.fromXMLTyped(docElement, MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), eventDefinition));
				} catch(Exception eParse) {
					throw new InvalidRequestException("Unable To Parse XML Request",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
				}
				break;

			case JSON:
				try {
					JSONObject jsonObject = context.getRequestContext().getJSONInput();
					values = ValueCollection.fromJSONTypedWithoutDefaults(jsonObject,MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), eventDefinition));
				} catch(Exception eParse) {
					throw new InvalidRequestException("Unable To Parse JSON Request",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
				}
				break;

			}
			// Fire the event
			eventProvider.fireEvent(eventDefinition,new DateTime(),values);
		}
		else
		{
			throw new InvalidRequestException("Invalid Invocation Request",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
	}

	/**
	 * This is a helper method used to process a list call.  The output will be an InfoTable formatted based on what the http client requested.
	 * @param context the http execution context associated with the request
	 * @param infoTable to process
	 * @param baseURL prepended to the url
	 * @param title for the infotable
	 * @param links the links
	 * @throws Exception if an error occurs processing the request.
	 */
	public void processListOutput(HttpExecutionContext context, InfoTable infoTable, String baseURL, String title,NamedValueCollection links) throws Exception {
		switch (context.getResponseType())
		{
		case HTML:
			NamedValueCollection hmProps = new NamedValueCollection();

			StringBuilder displayHeadings = new StringBuilder();
			StringBuilder displayFields = new StringBuilder();

			// Name and Description always come first, then every other field in data shape order
			// under its raw name. Example: a shape of name, description, isSystemObject and tags
			// gives headings "Name;Description;isSystemObject;tags".
			displayHeadings.append("Name;Description");
			displayFields.append("name;description");

			for(FieldDefinition field : infoTable.getDataShape().getFields().values() ) {
				if(!field.getName().equalsIgnoreCase("name") && !field.getName().equalsIgnoreCase("description") ) {
					displayHeadings.append(";");
					displayHeadings.append(field.getName());
					displayFields.append(";");
					displayFields.append(field.getName());
				}
			}

			hmProps.put("StartBody",new Boolean(true));
			hmProps.put("EndBody",new Boolean(true));
			hmProps.put("Title",title);
			hmProps.put("Heading",title);
			hmProps.put("DisplayHeadings",displayHeadings.toString());
			hmProps.put("DisplayFields",displayFields.toString());
			hmProps.put("ServiceURL",baseURL);
			hmProps.put("LinkField","name");
			hmProps.put("Hyperlinks",links);
			hmProps.put("Stylesheet","/Brilabex/css/thingworxapi.css");
			InfoTableHTMLConverter itHTMLConverter = new InfoTableHTMLConverter();
			itHTMLConverter.toWriter(context.getWriter(),infoTable,hmProps);
			break;
		case XML:
			InfoTableXMLConverter infoTableXMLConverter = new InfoTableXMLConverter();
			infoTableXMLConverter.toWriter(context.getWriter(),infoTable,new NamedValueCollection() );
			break;
		case COMPRESSEDJSON:
			InfoTableCompressedJSONConverter infoTableJSONConverter = new InfoTableCompressedJSONConverter();
			infoTableJSONConverter.toWriter(context.getWriter(),infoTable,new NamedValueCollection());
			break;
		case JSON:
			InfoTableJSONConverter infoTableJSONConverterPerformance = new InfoTableJSONConverter();
			infoTableJSONConverterPerformance.toWriter(context.getWriter(),infoTable,new NamedValueCollection());
			break;
		case CSV:
			InfoTableCSVConverter infoTableCSVConverter = new InfoTableCSVConverter();
			infoTableCSVConverter.toWriter(context.getWriter(),infoTable,new NamedValueCollection());
			break;
		// BINARY and any other response type write nothing for a listing.
		default:
			break;

		}
	}

	/**
	 * This is a helper method used to process a standard list call when the environment is known.
	 * The output will be an InfoTable formatted based on what the http client requested.
	 * @param context the http execution context associated with the request
	 * @param infoTable to process
	 * @param title for the infotable
	 * @param links the links
	 * @throws Exception if an error occurs processing the request.
	 */
	public void processInfoTableOutput(HttpExecutionContext context, InfoTable infoTable, String title,HTMLHyperlinkCollection links) throws Exception {
		switch (context.getResponseType())
		{
		case HTML:
			NamedValueCollection hmProps = new NamedValueCollection();

			hmProps.put("StartBody",new Boolean(true));
			hmProps.put("EndBody",new Boolean(true));
			hmProps.put("Title",title);
			hmProps.put("Heading",title);
			hmProps.put("Hyperlinks",links);
			hmProps.put("Stylesheet","/Brilabex/css/thingworxapi.css");
			InfoTableHTMLConverter itHTMLConverter = new InfoTableHTMLConverter();
			itHTMLConverter.toWriter(context.getWriter(),infoTable,hmProps);
			break;
		case XML:
			InfoTableXMLConverter infoTableXMLConverter = new InfoTableXMLConverter();
			// Non-HTML converters get null options here, whereas the other output helpers pass an
			// empty NamedValueCollection.
			infoTableXMLConverter.toWriter(context.getWriter(),infoTable,null);
			break;
		case COMPRESSEDJSON:
			InfoTableCompressedJSONConverter infoTableJSONConverter = new InfoTableCompressedJSONConverter();
			infoTableJSONConverter.toWriter(context.getWriter(),infoTable,null);
			break;
		case JSON:
			InfoTableJSONConverter infoTableJSONConverterPerformance = new InfoTableJSONConverter();
			infoTableJSONConverterPerformance.toWriter(context.getWriter(),infoTable,null);
			break;
		case CSV:
			InfoTableCSVConverter infoTableCSVConverter = new InfoTableCSVConverter();
			infoTableCSVConverter.toWriter(context.getWriter(),infoTable,null);
			break;
		case BINARY:
			InfoTableBinaryConverter infoTableBinaryConverter = new InfoTableBinaryConverter();
			infoTableBinaryConverter.toStream(context.getOutputStream(),infoTable,null);
			break;
		default:
			break;

		}
	}

	/**
	 * This is a helper method used to process a standard list call when the environment is known.
	 * The output will be an InfoTable formatted based on what the http client requested.
	 * @param context the http execution context associated with the request
	 * @param infoTable to process
	 * @param title for the infotable
	 * @param links the links
	 * @param refreshRate the refresh rate for the HTML output
	 * @throws Exception if an error occurs processing the request.
	 */
	public void processInfoTableVerticalOutput(HttpExecutionContext context, InfoTable infoTable, String title,HTMLHyperlinkCollection links,Integer refreshRate) throws Exception {
		switch (context.getResponseType())
		{
		case HTML:
			NamedValueCollection hmProps = new NamedValueCollection();

			hmProps.put("StartBody",new Boolean(true));
			hmProps.put("EndBody",new Boolean(true));
			hmProps.put("Title",title);
			hmProps.put("RefreshRate",refreshRate);
			hmProps.put("Heading",title);
			hmProps.put("ShowVertical",new Boolean(true));
			hmProps.put("Hyperlinks",links);
			hmProps.put("Stylesheet","/Brilabex/css/thingworxapi.css");
			InfoTableHTMLConverter itHTMLConverter = new InfoTableHTMLConverter();
			itHTMLConverter.toWriter(context.getWriter(),infoTable,hmProps);
			break;
		case XML:
			InfoTableXMLConverter infoTableXMLConverter = new InfoTableXMLConverter();
			infoTableXMLConverter.toWriter(context.getWriter(),infoTable,new NamedValueCollection());
			break;
		case COMPRESSEDJSON:
			InfoTableCompressedJSONConverter infoTableJSONConverter = new InfoTableCompressedJSONConverter();
			infoTableJSONConverter.toWriter(context.getWriter(),infoTable,new NamedValueCollection());
			break;
		case JSON:
			InfoTableJSONConverter infoTableJSONConverterPerformance = new InfoTableJSONConverter();
			infoTableJSONConverterPerformance.toWriter(context.getWriter(),infoTable,new NamedValueCollection());
			break;
		case CSV:
			InfoTableCSVConverter infoTableCSVConverter = new InfoTableCSVConverter();
			infoTableCSVConverter.toWriter(context.getWriter(),infoTable,new NamedValueCollection());
			break;
		case BINARY:
			InfoTableBinaryConverter infoTableBinaryConverter = new InfoTableBinaryConverter();
			infoTableBinaryConverter.toStream(context.getOutputStream(),infoTable,new NamedValueCollection());
			break;
		default:
			break;

		}
	}

	/**
	 * This is a helper method used to process a standard list call when the environment is known.
	 * The output will be an InfoTable formatted based on what the http client requested.
	 * @param context the http execution context associated with the request
	 * @param infoTable to process
	 * @param baseURL prepended to the url
	 * @param title for the infotable
	 * @param fields the actual field names to display
	 * @param headings the headings to display
	 * @param linkFieldName the name of the field to use as the key link
	 * @throws Exception if an error occurs processing the request.
	 */
	public void processInfoTableOutputWithColumnsAndLinks(HttpExecutionContext context, InfoTable infoTable, String baseURL,String title,String fields,String headings,String linkFieldName) throws Exception {
		switch (context.getResponseType())
		{
		case HTML:
			NamedValueCollection hmProps = new NamedValueCollection();

			hmProps.put("StartBody",new Boolean(true));
			hmProps.put("EndBody",new Boolean(true));
			hmProps.put("Title",title);
			hmProps.put("Heading",title);
			hmProps.put("DisplayFields",fields);
			hmProps.put("DisplayHeadings",headings);
			hmProps.put("ServiceURL",baseURL);
			hmProps.put("LinkField",linkFieldName);
			hmProps.put("Stylesheet","/Brilabex/css/thingworxapi.css");
			InfoTableHTMLConverter itHTMLConverter = new InfoTableHTMLConverter();
			itHTMLConverter.toWriter(context.getWriter(),infoTable,hmProps);
			break;
		case XML:
			InfoTableXMLConverter infoTableXMLConverter = new InfoTableXMLConverter();
			infoTableXMLConverter.toWriter(context.getWriter(),infoTable,new NamedValueCollection());
			break;
		case COMPRESSEDJSON:
			InfoTableCompressedJSONConverter infoTableJSONConverter = new InfoTableCompressedJSONConverter();
			infoTableJSONConverter.toWriter(context.getWriter(),infoTable,new NamedValueCollection());
			break;
		case JSON:
			InfoTableJSONConverter infoTableJSONConverterPerformance = new InfoTableJSONConverter();
			infoTableJSONConverterPerformance.toWriter(context.getWriter(),infoTable,new NamedValueCollection());
			break;
		case CSV:
			InfoTableCSVConverter infoTableCSVConverter = new InfoTableCSVConverter();
			infoTableCSVConverter.toWriter(context.getWriter(),infoTable,new NamedValueCollection());
			break;
		case BINARY:
			InfoTableBinaryConverter infoTableBinaryConverter = new InfoTableBinaryConverter();
			infoTableBinaryConverter.toStream(context.getOutputStream(),infoTable,new NamedValueCollection());
			break;
		default:
			break;

		}
	}
	/**
	 * This is a helper method used to process a script function library call for script definitions.
	 * @param context the http execution context associated with the request
	 * @param entity the calling entity
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void processFunctionDefinitionList(HttpExecutionContext context,RootEntity entity) throws Exception {
		BaseManager _manager = getManager();

		// Metadata permission is required. Only XML, JSON and COMPRESSEDJSON produce output; HTML
		// gives 405.
		_manager.checkMetadataPermission(entity, false);

		switch (context.getResponseType())
		{
		case HTML:
			throw new InvalidRequestException("HTML InstanceMetadata Not Supported",RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		case XML:
			processXMLOutput(context, ((ScriptFunctionLibrary)entity).GetFunctionDefinitionsAsXML());
			break;

		case COMPRESSEDJSON:
		case JSON:
			processJSONOutput(context, ((ScriptFunctionLibrary)entity).GetFunctionDefinitionsAsJSON());
			break;
		}
	}

	/**
	 * This is a helper method used to process a metadata list call for a specific entity instance.
	 * @param context the http execution context associated with the request
	 * @param entity the calling entity
	 * @param withPermissions flag dictating whether we show permissions (for tree) or not
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void processInstanceMetadataList(HttpExecutionContext context,RootEntity entity,Boolean withPermissions) throws Exception {
		BaseManager _manager = getManager();    // Get the manager to use base on the servlet we are extending
		// Instance metadata is available only as JSON or COMPRESSEDJSON; HTML and XML give 405.
		_manager.checkMetadataPermission(entity, false);
		switch (context.getResponseType()) {
		case HTML:
			throw new InvalidRequestException("HTML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		case XML:
			throw new InvalidRequestException("XML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		case COMPRESSEDJSON:
		case JSON:
			if (withPermissions) {
				processJSONOutput(context, entity.GetInstanceMetadataWithPermissionsAsJSON());
			} else {
				processJSONOutput(context, entity.GetInstanceMetadataAsJSON());
			}
			break;
		}
	}

	/**
	 * This is a helper method used to process a metadata list call.
	 * @param context the http execution context associated with the request
	 * @param entity the calling entity
	 * @param withPermissions flag dictating whether we show permissions (for tree) or not
	 * @throws Exception if an error occurs processing the request.
	 */
	protected void processMetadataList(HttpExecutionContext context,RootEntity entity,Boolean withPermissions) throws Exception {

		// Get the manager to use base on the servlet we are extending
		BaseManager _manager = getManager();

		// check to see if the entity exists, if it does, then we need to do a permission check
		// If it is not set, we are getting the collection
		if (StringUtilities.isNonEmpty(entity.getName())) {
			// An entity with an empty name, which the comment above takes to be the collection, is
			// returned without checkMetadataPermission.
			_manager.checkMetadataPermission(entity, false);
		}

		switch (context.getResponseType()) {
		case HTML:
			throw new InvalidRequestException("HTML Metadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		case XML:
			throw new InvalidRequestException("XML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		case COMPRESSEDJSON:
		case JSON:
			if (withPermissions) {
				processJSONOutput(context, entity.GetMetadataWithPermissionsAsJSON());
			} else {
				processJSONOutput(context, entity.GetMetadataAsJSON());
			}
			break;
		}
	}

	/**
	 * This is a helper method used to dump an XML document to the output writer
	 * @param context the http execution context associated with the request
	 * @param doc to process
	 * @throws Exception if an error occurs processing the request.
	 */
	public void processXMLOutput(HttpExecutionContext context,org.w3c.dom.Document doc)  throws Exception {
		XMLUtilities.outputXMLDoc(doc, context.getWriter());
	}

	/**
	 * This is a helper method used to dump an JSON object to the output writer
	 * @param context the http execution context associated with the request
	 * @param jsonObject to process
	 * @throws Exception if an error occurs processing the request.
	 */
	public void processJSONOutput(HttpExecutionContext context,JSONObject jsonObject)  throws Exception {
		JSONUtilities.writeJSON(jsonObject, context.getWriter());
		context.getWriter().flush();
	}

	/**
	 * This is a helper method used to query a collection and return its entities as an infotable
	 * @param context the http execution context associated with the request
	 * @param manager of the collection
	 * @throws Exception if an error occurs processing the request.
	 */
	public InfoTable listQueryHelper(HttpExecutionContext context,BaseManager manager) throws Exception
	{
		RootEntityCollection collection = manager.getEntityCollection();

		// Example: maxItems 2 with three matching entities returns two rows. A maxItems of 0 or
		// less still returns one row, because the count is compared only after a row has been
		// added.
		int nMaxItems = context.getMaxItems();
		String nameMask = context.getNameMask();
		TagCollection tagsToCompare = context.getSearchTags();
		AspectCollection aspectsToCompare = context.getSearchAspects();

		// withPermissions selects the RootEntityListWithPermissions shape and adds read, update
		// and delete flags to each row.
		boolean bWithPermissions = (context.getRequestContext().getParameter("withPermissions") != null);

		InfoTable entries;
		if (bWithPermissions)
		{
			entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityListWithPermissions");
		}
		else
		{
			entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
		}

		int nItemCount = 0;
		try
		{
			// Create a generic filter to screen the entities against
			AndFilterCollection allFilters = null;
			if (StringUtilities.isNonEmpty(nameMask))
			{
				allFilters = new AndFilterCollection();
				allFilters.addFilter(new LikeFilter("name",nameMask,true,true,false));
				// The like filter is resolved against the output shape because it is evaluated on
				// the built row values, not on the entity.
				allFilters.resolveFields(entries.getDataShape());
			}
			for (Object entity : collection.values())
			{
				RootEntity rootEntity = (RootEntity)entity;
				// Hidden entities, and those whose tags or aspects do not match, are dropped
				// before a row is built. The name filter is applied only afterwards, after the
				// permission checks.
				if (rootEntity.isVisible() == true && rootEntity.getTags().matches(tagsToCompare) && rootEntity.getAspects().matches(aspectsToCompare))
				{
					ValueCollection entryValues = new ValueCollection();
					entryValues.put("name", new StringPrimitive(rootEntity.getName()));
					entryValues.put("description",new StringPrimitive(rootEntity.getDescription()));
					entryValues.put("isSystemObject", new BooleanPrimitive(rootEntity.isSystemObject()));
					entryValues.put("tags", new TagCollectionPrimitive(rootEntity.getTags()));
					if (bWithPermissions)
					{
						// Each flag is true when its permission check completes and false when it
						// throws for any reason.
						boolean bRead = false;
						try {
							manager.checkReadPermission(rootEntity, false);
							bRead = true;
						}
						catch(Exception eAuthorization) {
							// do nothing
						}

						boolean bUpdate = false;
						try {
							manager.checkUpdatePermission(rootEntity, false);
							bUpdate = true;
						}
						catch(Exception eAuthorization) {
							// do nothing
						}

						boolean bDelete = false;
						try {
							manager.checkDeletePermission(rootEntity, false);
							bDelete = true;
						}
						catch(Exception eAuthorization) {
							// do nothing
						}

						entryValues.put("read",new BooleanPrimitive(bRead));
						entryValues.put("update",new BooleanPrimitive(bUpdate));
						entryValues.put("delete",new BooleanPrimitive(bDelete));
					}
					if (allFilters != null) {
						// if this filter does not match, skip to the next entity
						if (allFilters.evaluateFilter(entryValues) == true) {
							entries.addRow(entryValues);
							nItemCount++;

							// The limit is applied while the collection is iterated, before
							// sorting. With more matches than maxItems, the result is the first
							// ones in collection order, sorted by name afterwards, not the
							// alphabetically first ones.
							if (nItemCount >= nMaxItems) break; //Break if we have hit the maxItems
						}
					}
					else
					{
						entries.addRow(entryValues);
						nItemCount++;

						if (nItemCount >= nMaxItems) break; //Break if we have hit the maxItems
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure is rethrown as a plain Exception carrying only the message, which
			// service() answers with 500.
			throw new Exception("Unable to get list : " + ex.getMessage());
		}
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true, false));
		entries.sortRows(sorts);
		return entries;
	}

	/**
	 * This method is used to get the <code>BaseManager</code> for the servlet
	 * @return BaseManager associated with the servlet's collection type
	 */
	protected BaseManager getManager()
	{
		// The servlet name must equal a collection type name. The handlers that check for a null
		// manager answer with 405.
		return BaseManager.getManagerFromCollectionType(getServletName());
	}
}
