/*
 * Serves an organization-branded HTML login page. The service method checks that the server is
 * running and that the request wants HTML, then resolves the organization named by the request
 * context, falling back to Everyone. It resolves a page style and a button style through a
 * cascade: a named style, then inline JSON, then a default style. Individual colors and line
 * widths are pulled from those styles with hard-coded fallbacks and spliced into an inline
 * stylesheet. The page posts the user name, password, a session flag and the organization name to
 * the login action, and failures become a status code and a message body.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.organizations.Organization;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.serialization.html.HTMLWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Keeps no per-request state in fields; the static fields are set once at class load and shared by
 * all threads, and service builds everything else in local variables.
 */
public class FormLogin extends HttpServlet {

    /**
     * The logger is obtained for BaseService rather than this class, so debug and error output
     * from this servlet appears under that logger's name.
     */
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BaseService.class);

    protected static String _title = "Powered by BrilaBex";

    /**
     * Same text as the hidden form field name written by service, and as the request parameter
     * Home reads to choose an organization mashup.
     */
    public static final String ORGANIZATION_NAME = "OrganizationName";
    
    /**
     * Both fragments are assigned once by the static initializer below when the class loads.
     */
    protected static String _formTop = "";
    protected static String _formBottom = "";

    static {
        // The top fragment opens the form, the table and the last cell, and leaves that cell open
        // after the submit button and hidden session flag. The bottom fragment closes the cell,
        // row, table and form, so the pair is well-formed only when written top first, with any
        // content placed between them.
        StringBuilder sb = new StringBuilder("<FORM METHOD=\"POST\" ACTION=\"../action-login\"  style=\"font-family: tahoma;font-size:8px\">");
        sb.append("<TABLE BORDER=\"0\">");
        sb.append("<TR><TD>");
        sb.append("<P ALIGN=\"right\"><font size=\"2\">Name:</font></P>");
        sb.append("</TD><TD>");
        sb.append("<P><INPUT TYPE=\"TEXT\" NAME=\"brilabex-form-userid\" VALUE=\"\" SIZE=\"10\"/></P>");
        sb.append("</TD></TR>");
        sb.append("<TR><TD>");
        sb.append("<P ALIGN=\"RIGHT\"><font size=\"2\">Password:</font></P>");
        sb.append("</TD><TD>");
        sb.append("<P><INPUT TYPE=\"PASSWORD\" NAME=\"brilabex-form-password\" VALUE=\"\" SIZE=\"10\"/></P>");
        sb.append("</TD></TR>");
        sb.append("<TR><TD COLSPAN=\"2\" Align=\"center\">");
        sb.append("<INPUT align=\"middle\" TYPE=\"submit\" Name=\"Login\" value=\"LOGIN\"/>");
        sb.append("<INPUT TYPE=\"hidden\" NAME=\"x-brilabex-session\" VALUE=\"true\"/>");
        _formTop = sb.toString();

        sb = new StringBuilder("</TD></TR></TABLE>");
        sb.append("</FORM>");
        _formBottom = sb.toString();
    }

    public String getServletName()
    {
        return "FormLogin";
    }

    /**
     * Escapes the HTML special characters of a text value.
     */
    private static String escapeHtml(String value)
    {
        // Capacity starts at the input length and grows as entities are added. For example, a"b<c
        // becomes a&quot;b&lt;c. A null value throws, so callers must check for null first.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * Service request.
     * @throws ServletException 
     * @throws IOException 
     */
    protected void service (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // A request-less context is created first so the catch and finally blocks always have a
        // non-null context to log and commit, even when an early check throws before the
        // request-bound context exists.
        HttpExecutionContext context = new HttpExecutionContext();
        HTMLWriter html = null;
        // Both encodings are set before any parameter is read or writer obtained, because under
        // the servlet API they no longer take effect after that point.
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        
        try
        {
            // Each failed check throws InvalidRequestException with its own status,
            // service-unavailable or bad-request, which the first catch block turns into the
            // response status and body.
            if (!BrilaBexServer.getInstance().isRunning())
            {
                throw new InvalidRequestException("Brilabex Is Not Running", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
            }
            else if (!context.getRequestType().equals(HttpExecutionContext.RequestType.HTML))
            {
                throw new InvalidRequestException("This request only supports HTML output", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            
            // From here on the context is bound to this request and response, and its writer
            // receives both the rendered page and any error message.
            context = new HttpExecutionContext(request, response);
            
            if (_logger.isDebugEnabled())
            {
               _logger.debug("Executing request [URI: {}]", request.getRequestURI());
            }
           
            // A missing or empty entity name selects the Everyone organization, so a bare login
            // URL still renders a page. A name that matches no organization is rejected with a
            // bad-request status by the null check below.
            String orgName = context.getRequestContext().getEntityName();
            if(StringUtilities.isNullOrEmpty(orgName))
            {
                orgName = "Everyone";
            }
            OrganizationManager myMgr = OrganizationManager.getInstance();
            Organization myOrg = myMgr.getEntityDirect(orgName);
            
            JSONObject jsonLoginStyle = null;
            JSONObject jsonLoginButtonStyle = null;

            if (myOrg == null)
            {
                throw new InvalidRequestException("The named organization " + orgName + " does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }

            html = null;
            String loginPrompt = myOrg.getLoginPrompt();
            StyleDefinitionManager sdm = StyleDefinitionManager.getInstance();
            
            // Style resolution uses NullPointerException as its only fallback signal: a null
            // lookup result, a null style name or the explicit throw for a name that is neither a
            // style nor JSON moves to the next step. The order is named style, then inline JSON,
            // then DefaultLoginStyle, then an empty object. Any other exception type escapes to
            // the outer handler and yields an internal-error status.
            try
            {
                //try to read the style as a named style first
                jsonLoginStyle = sdm.getEntityDirect(myOrg.getLoginStyleName()).getJSONContent();
            }
            catch (java.lang.NullPointerException npe)
            {
                //if there is no named style see if the style name is a json object
                try{
                    String customStyle = null;
                    String styleName = myOrg.getLoginStyleName();
                    
                    // Only a leading opening brace counts as inline JSON. For example, a style
                    // name of {"backgroundColor":"#000"} is parsed directly, while a name that
                    // matches no stored style and has no brace falls to the default. The length
                    // check keeps substring from throwing on an empty name, which would not be
                    // caught here.
                    if(styleName.length() > 0 && styleName.substring(0, 1).compareTo("{") == 0) // assume it is JSON
                    {
                        customStyle = styleName;
                        jsonLoginStyle = JSONUtilities.readJSON(customStyle);
                    }
                    else
                    {
                        throw new NullPointerException();
                    }
                }
                catch (java.lang.NullPointerException npe2)
                {
                    try
                    {
                        //try to get the default login style and assign it as our login style.
                        //if there is no default login style found a new json object will be assign to the control
                        jsonLoginStyle = sdm.getEntityDirect("DefaultLoginStyle").getJSONContent();
                    }
                    catch (java.lang.NullPointerException npe3)
                    {
                        jsonLoginStyle = new JSONObject();
                    }
                }
            }
            
            // Same cascade as the page style, using the button style name and
            // DefaultLoginButtonStyle. The two lookups are independent, so a page can use a named
            // style while its button falls back to the default.
            try
            {
                //try to read the style as a named style first
                jsonLoginButtonStyle = sdm.getEntityDirect(myOrg.getLoginButtonStyleName()).getJSONContent();
            }
            catch (java.lang.NullPointerException npe)
            {
                //if there is no named style see if the style name is a json object
                try{
                    String customStyle = null;
                    String styleName = myOrg.getLoginButtonStyleName();
                   
                    if(styleName.length() > 0 && styleName.substring(0, 1).compareTo("{") == 0) // assume it is JSON
                    {
                        customStyle = styleName;
                        jsonLoginButtonStyle= JSONUtilities.readJSON(customStyle);
                    }
                    else
                    {
                        throw new NullPointerException();
                    }
                }
                catch (java.lang.NullPointerException npe2)
                {
                    try
                    {
                        //try to get the default login button style and assign it as our login button style.
                        //if there is no default login button style found a new json object will be assign to the control
                        jsonLoginButtonStyle = sdm.getEntityDirect("DefaultLoginButtonStyle").getJSONContent();
                    }
                    catch (java.lang.NullPointerException npe3)
                    {
                        jsonLoginButtonStyle = new JSONObject();
                    }
                }
            }
            
            // initialize style all variables
            String backgroundColor1 =  "#616161" ;
            try
            {
                backgroundColor1 = jsonLoginStyle.getString("backgroundColor");
            }
            catch (Exception e) {/*ignore*/} 

            String backgroundColor2 =  "#fff" ;
            try
            {
               backgroundColor2 = jsonLoginStyle.getString("secondaryBackgroundColor");
            }
            catch (Exception e) {/*ignore*/}

            String foregroundColor1 =  "#252525" ;
            try
            {
                foregroundColor1 = jsonLoginStyle.getString("foregroundColor");
            }
            catch (Exception e) {/*ignore*/}

            String lineColor =  "#ddd" ;
            try
            {
                lineColor = jsonLoginStyle.getString("lineColor");
            }
            catch (Exception e) {/*ignore*/}

            // Read as a number and later written with a px suffix. For example, a lineThickness of
            // 2 with the default line color produces border: 2px solid #ddd.
            long lineThickness = 1;
            try
            {
                lineThickness = jsonLoginStyle.getLong("lineThickness");
            }
            catch (Exception e) {/*ignore*/}

            // Button values come only from the button style; the two background colors become the
            // top and bottom of the vertical gradient on the submit button.
            String buttonBackgroundColor1 =  "#ffffff" ;
            try
            {
                buttonBackgroundColor1 = jsonLoginButtonStyle.getString("backgroundColor");
            }
            catch (Exception e) {/*ignore*/} 

            String buttonForegroundColor1 =  "#252525" ;
            try
            {
               buttonForegroundColor1 = jsonLoginButtonStyle.getString("foregroundColor");
            }
            catch (Exception e) {/*ignore*/}

            String buttonBackgroundColor2 =  "#e6e6e6" ;
            try
            {
                buttonBackgroundColor2 = jsonLoginButtonStyle.getString("secondaryBackgroundColor");
            }
            catch (Exception e) {/*ignore*/}

            String buttonLineColor =  "#ddd" ;
            try
            {
                buttonLineColor = jsonLoginButtonStyle.getString("lineColor");
            }
            catch (Exception e) {/*ignore*/}

            long buttonLineThickness = 1;
            try
            {
                buttonLineThickness = jsonLoginButtonStyle.getLong("lineThickness");
            }
            catch (Exception e) {/*ignore*/}
            
            // The inner finally closes the HTML writer whether or not building the page throws,
            // and it swallows close errors so they cannot replace an exception already heading to
            // the outer handlers.
            try
            {
                html = new HTMLWriter(context.getWriter());
                html.startDocument();

                // The whole head and body are assembled in memory and written in one call, so
                // nothing reaches the writer if building the string fails partway.
                StringBuilder sb = new StringBuilder("");
                sb.append("<head><title>Powered by BrilaBex</title>");
                sb.append("    <meta content=\"text/html\" http-equiv=\"Content-Type\">");
                sb.append("    <meta content=\"no-cache, no-store\" http-equiv=\"cache-control\">");
                sb.append("    <meta content=\"-1\" http-equiv=\"expires\">");
                sb.append("    <meta content=\"no-cache, no-store\" http-equiv=\"pragma\">");
                sb.append("");
                sb.append("    <style>");
                sb.append("        body{");
                sb.append("            font-family: Arial, Tahoma, Sans-Serif;");
                sb.append("            font-size: 12px;");
                sb.append("            height: 100%;");
                sb.append("            background: ").append(backgroundColor1).append("; /*default form login style background color 1 */");
                sb.append("            color: ").append(foregroundColor1).append("; /*default form login style foreground color  */");
                sb.append("            /**/");
                sb.append("        }");
                sb.append("        h1.orgName{");
                sb.append("            font-size: 18px;");
                sb.append("            font-weight: bold;");
                sb.append("            margin: 14px 0px 0px 0px;");
                sb.append("        }");
                sb.append("        .login-container{");
                // The login box uses the secondary background color while the body uses the
                // primary one, so the box can stand out from the page.
                sb.append("            background: ").append(backgroundColor2).append("; /*default form login style background color 2 */");
                sb.append("            margin: 10px auto;");
                sb.append("            width: 350px;");
                sb.append("            padding: 15px;");
                sb.append("            border: ").append(lineThickness).append("px solid ").append(lineColor).append(";  /* default form login style line color & line thickness */");
                sb.append("            border-radius: 6px;");
                sb.append("            box-shadow: 1px 1px 8px rgba(0,0,0,0.1);");
                sb.append("            top: 50%;");
                sb.append("            position: relative;");
                sb.append("            margin-top: -240px;");
                sb.append("        }");
                sb.append("        .orgImage-container{");
                sb.append("            text-align: center;");
                sb.append("            min-height: 100px;");
                sb.append("            display: table;");
                sb.append("            width: 100%;");
                sb.append("            margin-bottom: 15px;");
                sb.append("        }");
                sb.append("        .orgImage-container .vert-center{");
                sb.append("            display: table-cell;");
                sb.append("            vertical-align: middle;");
                sb.append("        }");
                sb.append("        .orgImage{");
                sb.append("            max-width: 350px;");
                sb.append("            max-height: 230px;");
                sb.append("            height: auto;");
                sb.append("        }");
                sb.append("        .org-info{");
                sb.append("");
                sb.append("            border-top: ").append(lineThickness).append("px solid ").append(lineColor).append("; /* default form login style line color & line thickness*/");
                sb.append("            border-bottom: ").append(lineThickness).append("px solid ").append(lineColor).append("; /* default form login style line color & line thickness*/");
                sb.append("            margin-left: -15px;");
                sb.append("            margin-right: -15px;");
                sb.append("            padding: 0px 15px;");
                sb.append("            text-align: center;");
                sb.append("        }");
                sb.append("        .login-form{");
                sb.append("            text-align: center;");
                sb.append("        }");
                sb.append("        .login-form form{");
                sb.append("            margin-bottom: 0;");
                sb.append("        }");
                sb.append("        .login-form .text-field{");
                sb.append("            width: 100%;");
                sb.append("            height: 32px;");
                sb.append("            border: ").append(lineThickness).append("px solid ").append(lineColor).append("; /* default form login style line color & line thickness*/");
                sb.append("            border-radius: 4px;");
                sb.append("            margin: 10px 0px 0px 0px;");
                sb.append("            padding: 4px 6px;");
                sb.append("        }");
                sb.append("        .login-form .submit-login{");
                sb.append("            padding: 4px 12px;");
                sb.append("            font-size: 16px;");
                sb.append("            border-radius: 6px;");
                sb.append("            border: ").append(buttonLineThickness).append("px solid ").append(buttonLineColor).append("; /*defaultFormButtonStyle: lineColor, defaultFormButtonStyle: lineThickness */");
                // The gradient is repeated in several vendor-prefixed syntaxes and then the
                // standard one; a browser applies the last declaration it understands.
                sb.append("            background-image: -moz-linear-gradient(top, ").append(buttonBackgroundColor1).append(", ").append(buttonBackgroundColor2).append("); /*defaultFormButtonStyle: backgroundColor1,defaultFormButtonStyle: backgroundColor2  */");
                sb.append("            background-image: -webkit-gradient(linear, 0 0, 0 100%, from(").append(buttonBackgroundColor1).append("), to(").append(buttonBackgroundColor2).append(")); /*defaultFormButtonStyle: backgroundColor1,defaultFormButtonStyle: backgroundColor2  */");
                sb.append("            background-image: -webkit-linear-gradient(top, ").append(buttonBackgroundColor1).append(", ").append(buttonBackgroundColor2).append("); /*defaultFormButtonStyle: backgroundColor1,defaultFormButtonStyle: backgroundColor2  */");
                sb.append("            background-image: -o-linear-gradient(top, ").append(buttonBackgroundColor1).append(", ").append(buttonBackgroundColor2).append("); /*defaultFormButtonStyle: backgroundColor1,defaultFormButtonStyle: backgroundColor2  */");
                sb.append("            background-image: linear-gradient(to bottom, ").append(buttonBackgroundColor1).append(", ").append(buttonBackgroundColor2).append("); /*defaultFormButtonStyle: backgroundColor1,defaultFormButtonStyle: backgroundColor2  */");
                sb.append("            margin-top: 10px;");
                sb.append("            color: ").append(buttonForegroundColor1).append("; /*defaultFormButtonStyle: foregroundColor  */");
                sb.append("        }");
                sb.append("    </style>");
                sb.append("");
                sb.append("</head>");
                sb.append("<body>");
                sb.append("    <div class=\"login-container\">");
                sb.append("        <div class=\"orgImage-container\">");
                sb.append("            <div class=\"vert-center\">");
                sb.append("                <!-- change this image with the image that comes from the org -->");
                // The organization name is escaped in all three places it is written: the logo
                // URL, the heading and the hidden form field. For example, a name A&B is written
                // as A&amp;B.
                sb.append("                <img class=\"orgImage\" src=\"/Brilabex/OrganizationLogoViewer/");
                sb.append(escapeHtml(orgName));
                sb.append("\">");
                sb.append("            </div>");
                sb.append("        </div>");
                sb.append("        <div class=\"org-info\">");
                sb.append("            <h1 class=\"orgName\">");
                sb.append(escapeHtml(orgName));
                sb.append("</h1>");
                sb.append("            <p class=\"orgDescription\">");
                sb.append(loginPrompt != null ? escapeHtml(loginPrompt) : loginPrompt);
                sb.append("");
                sb.append("        </div>");
                sb.append("");
                sb.append("        <div class=\"login-form\">");
                // The form posts to action-login one path level up. Its user id, password and
                // session field names match those in the static fragments, and the hidden
                // OrganizationName field carries the resolved organization along with the
                // credentials.
                sb.append("            <form method=\"POST\" action=\"../action-login\">");
                sb.append("                <input class=\"text-field\" type=\"TEXT\" name=\"brilabex-form-userid\" value=\"\" placeholder=\"Name\">");
                sb.append("                <input class=\"text-field\" type=\"PASSWORD\" name=\"brilabex-form-password\" value=\"\" placeholder=\"Password\">");
                sb.append("");
                sb.append("                <input class=\"submit-login\" type=\"submit\" name=\"Login\" value=\"Submit\">");
                sb.append("");
                // An error message passed back in the loginErrorMessage parameter is shown below
                // the submit button only when it is non-empty, and it is escaped like the other
                // request-derived text.
                String requestMessage = request.getParameter("loginErrorMessage");
                if (!StringUtilities.isNullOrEmpty(requestMessage)) {
                    sb.append("            <p class=\"orgDescription\">");
                    sb.append(escapeHtml(requestMessage));
                    sb.append("");
                    sb.append("             </p>");
                }
                sb.append("                <input type=\"hidden\" name=\"x-brilabex-session\" value=\"true\">");
                sb.append("                <input type=\"hidden\" name=\"OrganizationName\" value=\"");
                sb.append(escapeHtml(orgName));
                sb.append("\">");
                sb.append("");
                sb.append("            </form>");
                sb.append("        </div>");
                sb.append("    </div>");
                // For browsers without the placeholder attribute, the script copies each
                // placeholder into the field value in grey italics. It clears that text on click
                // and restores it on blur when the field is left empty.
                sb.append("    <script type=\"text/javascript\">");
                sb.append("        function hasPlaceholderSupport() {");
                sb.append("            var input = document.createElement('input');");
                sb.append("            return ('placeholder' in input);");
                sb.append("        }");
                sb.append("    ");
                sb.append("    if(!hasPlaceholderSupport()){");
                sb.append("        var inputs = document.getElementsByTagName('input');");
                sb.append("        for(var i=0,  count = inputs.length;i<count;i++){");
                sb.append("            if(inputs[i].getAttribute('placeholder')){");
                sb.append("                inputs[i].style.cssText = \"color:#939393;font-style:italic;\"");
                sb.append("                inputs[i].value = inputs[i].getAttribute(\"placeholder\");");
                sb.append("                inputs[i].onclick = function(){");
                sb.append("                    if(this.value == this.getAttribute(\"placeholder\")){");
                sb.append("                        this.value = '';");
                sb.append("                        this.style.cssText = \"color:#000;font-style:normal;\"");
                sb.append("                    }");
                sb.append("                }");
                sb.append("                inputs[i].onblur = function(){");
                sb.append("                    if(this.value == ''){");
                sb.append("                        this.value = this.getAttribute(\"placeholder\");");
                sb.append("                        this.style.cssText = \"color:#939393;font-style:italic;\"");
                sb.append("                    }");
                sb.append("                }");
                sb.append("            }");
                sb.append("        }");
                sb.append("    }");
                sb.append("</script>");
                sb.append("</body>");
                
                html.writeValue(sb.toString());
            }
            finally 
            {
                if (html != null)
                {
                        try
                        {
                            html.close();
                        }
                        catch (Throwable t)
                        {
                            // Ignore any errors from closing
                        }
                }
            }
        }
        catch (InvalidRequestException ire)
        {
            // Expected failures keep the status carried by the exception and send its web status
            // message as the body.
            try
            {
                LogUtilities.logExceptionDetails(FormLogin.class, ire, context.toString());
                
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
        }
        catch (Exception exc)
        {
            // Any other failure, including a style string that fails JSON parsing, gets an
            // internal-error status with the raw exception message as the body.
            try
            {
                LogUtilities.logExceptionDetails(FormLogin.class, exc, context.toString());
                
                response.setStatus(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode());
                if (context != null && context.getWriter() != null)
                {
                    context.getWriter().write(exc.getMessage());
                }
            }
            catch(Exception ioe)
            {
                _logger.error("Error sending response: {}", ioe.toString(), context.toString());
            }
        }
        finally
        {
            // Runs on every path, after either the page or an error body has been written.
            if (context != null)
            {
                context.commitResponse();
            }
        }
    }
}
