/*
 * Routes requests to pages under /WEB-APP/ based on the path after the servlet mapping. Paths
 * matching a static file extension are passed straight through, while others go to the
 * application's controller page (control.jspx for /control, otherwise main.jspx), with the command
 * and later segments passed as request attributes and query parameters. Either way the target is
 * run with include(). POST requests take the same route as GET.
 */
package coreview.webapp;

import fenlevex.Configuration;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * web应用发射器
 */
public class WebAppLauncher extends HttpServlet
{
    private static final long   serialVersionUID = -9180159954622740123L;

    public static final String  LOG_ID           = "<v:WebAppLauncher> ";

    private ServletContext      context;

    private Pattern             pattern;

    /**
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        this.context = config.getServletContext();
        // Unanchored and found anywhere in the path, and each '.' matches any character, so a path
        // only needs to contain one of these suffixes somewhere.
        this.pattern = Pattern.compile(".htm|.js|.css|.jpg|.gif|.png|.swf");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // Applied before anything reads request parameters so they decode with the configured
        // encoding.
        request.setCharacterEncoding(Configuration.getInstance().getTargetEncoding());

        // check the request url type.
        String controllerName = "main.jspx";
        String servletName = request.getServletPath();
        if ("/control".equals(servletName))
        {
            controllerName = "control.jspx";
        }

        String pathInfo = request.getPathInfo();
        if (pathInfo == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Loops below start at index 1, treating items[0] as the part before the leading slash.
        String[] items = StringUtil.split(pathInfo, "/");
        StringBuffer url = new StringBuffer();
        url.append("/WEB-APP/");

        if (this.pattern.matcher(pathInfo).find())
        {
            // Every segment becomes part of the resource path here, so all of them are checked for
            // "..".
            if (containsParentSegment(items, items.length))
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // for static resources
            for (int i = 1; i < items.length; i++)
            {
                if (i == 1)
                {
                    url.append(items[i]);
                }
                else
                {
                    url.append("/").append(items[i]);
                }
            }
        }
        else
        {
            // Only the application segment enters the resource path; later segments become
            // attributes and query values, so only index 1 is checked.
            if (containsParentSegment(items, Math.min(items.length, 2)))
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            response.setContentType("text/html");

            for (int i = 1; i < items.length; i++)
            {
                if (i == 1)
                {
                    url.append(items[i]);
                    String appHomePath = this.context.getRealPath(url.toString());
                    request.setAttribute("app.homepath", appHomePath);
                    // Example: /control/shop/list/5 becomes
                    // /WEB-APP/shop/control.jspx?cmd=list&path-param-0=5, with attributes
                    // path-param-1=list and path-param-2=5.
                    url.append("/").append(controllerName);
                }
                else if (i == 2)
                {
                    for (int k = 2; k < items.length; k++)
                    {
                        request.setAttribute("path-param-" + (k - 1), items[k]);
                    }

                    // An empty command segment, such as from /shop//x, adds no cmd, so later query
                    // parameters start with '&'.
                    if (StringUtil.hasLength(items[i]))
                    {
                        url.append("?cmd=").append(items[i]);
                    }
                }
                else
                {
                    url.append("&path-param-" + (i - 3)).append("=").append(items[i]);
                }
            }
        }

        Logger.debug.println(LOG_ID + "forward:" + pathInfo + " > " + url.toString());
        response.setCharacterEncoding(Configuration.getInstance().getTargetEncoding());
        // include() runs the target inside this response, so the content type and encoding set
        // above stay in effect.
        this.getServletContext().getRequestDispatcher(url.toString()).include(request, response);

    }

    /**
     * Scans indices 1 up to end-1, matching the loops that skip items[0].
     */
    private static boolean containsParentSegment(String[] items, int end)
    {
        for (int i = 1; i < end; i++)
        {
            if ("..".equals(items[i]))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException
    {
        this.doGet(req, resp);
    }

}
