/*
 * Serves an authenticated page for viewing and changing the central logger's settings. A GET
 * renders a form showing the current log file name, the enabled flag and the console flag. The
 * form posts back with act=save in its query string. The POST handler applies the submitted values
 * to the shared logger obtained from CdMain, then persists the configuration and reports success
 * or failure in an HTML page.
 */
package com.solvinex.servlet;

import com.solvinex.CdMain;
import com.solvinex.ServeUtils;
import com.solvinex.Util;
import com.solvinex.Utils;
import com.solvinex.common.LBProperties;
import com.solvinex.common.Logger;
import com.solvinex.common.RxHTML;
import com.solvinex.servlet.http.HttpServlet;
import com.solvinex.servlet.http.HttpServletRequest;
import com.solvinex.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

public class LogServlet extends HttpServlet implements LBProperties
{
    public LogServlet()
    {
    }

    /**
     * Dispatches by request method after authentication: POST may save settings, GET shows the
     * form, and any other method gets 501 Not Implemented.
     */
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        // Stops here when the user is not authenticated; the helper is handed the response, and
        // this method writes nothing further in that case.
        if(!ServeUtils.isAuthenticatedUser(req, res, true))
        {
            return;
        }
        if(req.getMethod().equalsIgnoreCase("post"))
        {
            // The action is read from the query string rather than the POST body, because the form
            // built in viewLogInfo posts to ./LogServlet?act=save.
            String qStr = req.getQueryString();
            HashMap params = Utils.getParameters(qStr);
            String action = (String)params.get("act");
            // Only act=save triggers saving; a POST with any other act, or none, writes nothing
            // from this method.
            if("save".equals(action))
            {
                saveLogInfo(req, res);
            }
        } else
        if(req.getMethod().equalsIgnoreCase("get"))
        {
            viewLogInfo(res);
        } else
        {
            res.sendError(501);
            return;
        }
    }

    /**
     * Reads logFile, enabled and stdout from the POST body, applies them to the logger, saves the
     * configuration, then writes a result page.
     */
    public static void saveLogInfo(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        HashMap params = ServeUtils.getPostParameters(req);
        String fileName = (String)params.get("logFile");
        String enabled = (String)params.get("enabled");
        String stdout = (String)params.get("stdout");
        RxHTML sb = new RxHTML(2048);
        sb.append("<html><title>Edit/View Log info</title>");
        sb.append("<body align=center>");
        sb.addTopLogo();
        Logger l = CdMain.getLogger();
        // The logger is changed in memory before saving, so the new values are in effect for this
        // run even when saveConfig returns false.
        l.setFileName(fileName);
        // The form sends Yes or No for each flag; the default constants inherited from
        // LBProperties are passed to Util.parseBoolean as the fallback value.
        l.setEnabled(Util.parseBoolean(enabled, DEFAULT_LOG_ENABLED));
        l.setStdoutEnabled(Util.parseBoolean(stdout, DEFAULT_STDOUT_ENABLED));
        // The boolean result of saveConfig only selects which message the page shows; any details
        // of a failure are left to the logs.
        if(CdMain.getInstance().saveConfig())
        {
            sb.append("<b>The log properties have been successfully saved.");
        } else
        {
            sb.append("<b>The log properties change has failed. Please check the logs");
        }
        sb.append("<p><p>");
        sb.addCopyright();
        sb.append("</body></html>");
        ServeUtils.writeResponse(res, sb.toString());
    }

    /**
     * Builds the settings form from the logger's current state; each dropdown offers Yes and No,
     * with the current value preselected.
     */
    public static void viewLogInfo(HttpServletResponse res)
        throws ServletException, IOException
    {
        Logger l = CdMain.getLogger();
        RxHTML sb = new RxHTML(2048);
        sb.append("<html><title>Logger properties for solvinex central director</title>");
        sb.append("<body>");
        sb.addTopLogo();
        sb.append("<h1>Solvinex Central Director Logging properties</h1><p>");
        // The action URL carries act=save, which service reads from the query string to route the
        // submitted form to saveLogInfo.
        sb.addForm("log", "./LogServlet?act=save");
        sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=center width=100%>");
        sb.append("<tr bgcolor=\"#0086b2\" width=100%><td width=100%>&nbsp</td></tr>");
        sb.append("<tr><td align=center width=100%><p>");
        sb.append("<table width=50%>");
        sb.append("<tr><td width=50%>Log File Name</td><td width=50%>");
        sb.addTextField("logFile", l.getFileName());
        sb.append("</td></tr>");
        sb.append("<tr><td width=50%>Enable logging</td><td width=50%>");
        if(l.isEnabled())
        {
            sb.addDropDown("enabled", new String[] {
                "Yes", "No"
            }, "Yes");
        } else
        {
            sb.addDropDown("enabled", new String[] {
                "Yes", "No"
            }, "No");
        }
        sb.append("</td></tr>");
        sb.append("<tr><td width=50%>Log to console as well</td><td width=50%>");
        if(l.isStdoutEnabled())
        {
            sb.addDropDown("stdout", new String[] {
                "Yes", "No"
            }, "Yes");
        } else
        {
            sb.addDropDown("stdout", new String[] {
                "Yes", "No"
            }, "No");
        }
        sb.append("</td></tr>");
        sb.append("</table>");
        sb.append("<p></td></tr>");
        sb.append("<tr><td align=center>");
        sb.addButton("save", "Save");
        sb.append("<p></td></tr>");
        sb.append("</table><p><p>");
        sb.endForm();
        sb.addCopyright();
        sb.append("</body></html>");
        ServeUtils.writeResponse(res, sb.toString());
    }
}
