/*
 * Accepts a multipart upload holding an image and optional text fields, may crop and/or resize the
 * image, and returns it either as raw bytes or as a Base64 text string. The service method sorts
 * each part into the image byte array or a name-to-value map. It then parses the six integer
 * geometry fields from that map and picks one of three ImageUtilities calls, or none. Errors
 * become a status code and a message on the writer. The finally block clears the thread-local
 * context and flushes and closes whichever output channel was opened.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.utils.ImageUtilities;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;

@MultipartConfig // annotation is required to use request.getPart() classes
public class ImageEncoder extends HttpServlet {
    ////////////////////////////////////////////////////////////////////////////////////////////
    // Private variables
    ////////////////////////////////////////////////////////////////////////////////////////////

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ImageEncoder.class);

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Public static constants
    ////////////////////////////////////////////////////////////////////////////////////////////

    public static final String SERVLET_NAME = "ImageEncoder";

    /**
     * Form field names for the crop rectangle. Each value is parsed with Integer.valueOf, so a
     * non-numeric value raises NumberFormatException and ends in the generic error branch.
     */
    public static final String CROPX_PARAMETER = "cropX";
    public static final String CROPY_PARAMETER = "cropY";
    public static final String CROPWIDTH_PARAMETER = "cropWidth";
    public static final String CROPHEIGHT_PARAMETER = "cropHeight";

    /**
     * Target output size. Resizing happens only when both fields are present and greater than
     * zero.
     */
    public static final String WIDTH_PARAMETER = "width";
    public static final String HEIGHT_PARAMETER = "height";

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    ////////////////////////////////////////////////////////////////////////////////////////////

    public ImageEncoder() { }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // HttpServlet methods
    ////////////////////////////////////////////////////////////////////////////////////////////

    public String getServletName() {
        return ImageEncoder.SERVLET_NAME;
    }
    
    /**
     * Overriding service rather than doGet or doPost means every HTTP method is handled the same
     * way.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Set the default encodings
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");

        // Declared outside the try so the catch and finally blocks can tell which output channel,
        // if any, was obtained.
        PrintWriter sw = null;
        OutputStream os = null;

        // Set response headers
        response.setHeader("Expires", "0");
        // setHeader replaces any earlier Cache-Control value, then addHeader appends a second one
        // rather than overwriting it, so the response carries both.
        response.setHeader("Cache-Control", "no-store, no-cache");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            // Starts empty, so a request with no file part reaches the length check below and is
            // rejected with bad request.
            byte[] rawImage = new byte[0];

            for(Part part : request.getParts())
            {
                InputStream stream = part.getInputStream();

                // Each part with a content type overwrites rawImage, so if several files are sent
                // the last one wins.
                if(part.getContentType() != null) // File in this case. Must assume only one file
                {
                    rawImage = StreamUtilities.readStreamToByteArray(stream);
                }
                else
                {
                    // Plain fields are stored as strings keyed by part name; a repeated name keeps
                    // its last value.
                    params.put(part.getName(), StreamUtilities.readStreamToString(stream));
                }
            }

            if(rawImage.length <= 0)
            {
                throw new InvalidRequestException("No Content Was Posted",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }

            // Defaults to the untouched upload, so when no branch below applies the original bytes
            // are returned.
            byte[] scaledImage = rawImage;
            // Null means the field was absent; the checks below treat a null size and a
            // non-positive size alike.
            Integer cropX = null, cropY = null, cropWidth = null, cropHeight = null, width = null, height = null;

            /*
             * Get the parameters
             */
            if(params.containsKey(CROPX_PARAMETER))
            {
                cropX = Integer.valueOf(params.get(CROPX_PARAMETER));
            }

            if(params.containsKey(CROPY_PARAMETER))
            {
                cropY = Integer.valueOf(params.get(CROPY_PARAMETER));
            }

            if(params.containsKey(CROPWIDTH_PARAMETER))
            {
                cropWidth = Integer.valueOf(params.get(CROPWIDTH_PARAMETER));
            }

            if(params.containsKey(CROPHEIGHT_PARAMETER))
            {
                cropHeight = Integer.valueOf(params.get(CROPHEIGHT_PARAMETER));
            }

            if(params.containsKey(WIDTH_PARAMETER))
            {
                width = Integer.valueOf(params.get(WIDTH_PARAMETER));
            }

            if(params.containsKey(HEIGHT_PARAMETER))
            {
                height = Integer.valueOf(params.get(HEIGHT_PARAMETER));
            }

            /*
             * Check for resize
             */
            if (height != null && width != null
                    && height > 0 && width > 0)
            {
                /*
                 * Check for crop
                 */
                if (cropX != null && cropY != null
                        && cropWidth != null && cropHeight != null
                        && cropHeight > 0 && cropWidth > 0)
                {
                    // Example: cropX=10, cropY=20, cropWidth=100, cropHeight=50, width=200,
                    // height=100 takes this branch. With width=0 the same crop values go to
                    // cropImage instead.
                    scaledImage = ImageUtilities.cropAndResizeImage(rawImage, cropX, cropY, cropWidth,
                            cropHeight, width, height);
                }
                /*
                 * Not cropped
                 */
                else
                {
                    // Reached when the size is valid but any crop field is missing or the crop
                    // size is not positive.
                    scaledImage = ImageUtilities.resizeImage(rawImage, width, height);
                }
            }
            /*
             * Check for crop only
             */
            else if (cropX != null && cropY != null
                    && cropWidth != null && cropHeight != null
                    && cropHeight > 0 && cropWidth > 0)
            {
                scaledImage = ImageUtilities.cropImage(rawImage, cropX, cropY, cropWidth, cropHeight);
            }

            boolean asImage = false;

            // Only the presence of the field matters; any value, even an empty one, selects raw
            // output.
            if(params.containsKey("asImage"))
            {
                asImage = true;
            }

            // set to output raw bytes
            if (asImage)
            {
                // The declared type is always image/png; the bytes written are whatever the chosen
                // branch produced.
                response.setContentType("image/png");
                os = response.getOutputStream();
                os.write(scaledImage);
            }
            // set to output Base64 encoded image string
            else
            {
                // Each branch obtains only one of getWriter and getOutputStream, because the
                // servlet API does not allow both on one response.
                sw = response.getWriter();
                Base64Encoder encoder = new Base64Encoder(scaledImage);

                response.setContentType("text/plain");
                sw.print(encoder.processString());
            }

        } catch(InvalidRequestException ire) {
            // A writer obtained earlier is reused; otherwise one is fetched to carry the message
            // text.
            _logger.error("Invalid request: {}",ire.toString());
            response.setStatus(ire.getStatusCode().httpCode());
            if(sw == null) {
                sw = response.getWriter();
            }
            sw.write(ire.getMessage());
        } catch (Exception e) {
            try {
                _logger.error("Internal error: {}",e.toString());
                // Every other failure, including a malformed number field, is reported as not
                // acceptable, with the exception message as the body.
                response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());
                sw = response.getWriter();
                sw.write(e.getMessage());
            } catch(Exception ioe) {
                _logger.error("Error sending response: {}",ioe.toString());
            }
        } finally {

            // cleanup the context after every thread
            ThreadLocalContext.cleanupContext();

            // close the outgoing stream
            if (sw != null) {
                // Flushing before closing pushes any buffered output to the client. This runs
                // whether the request succeeded or failed.
                sw.flush();
                sw.close();
            }
            if (os != null) {
                os.flush();
                os.close();
            }
        }
    }
}
