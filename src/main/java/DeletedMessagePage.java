/*
 * Writes one HTML page, in pieces, that lists recovered messages and message fragments in two
 * jQuery DataTables tables whose rows are embedded as JavaScript array literals. The static
 * methods must be called in a fixed order on the same writer: writePageStart, then
 * writeMessageEntry once per message, writeAfterMessages, writeFragment once per fragment, and
 * finally writeAfterFragments. Each piece stops exactly where the next one continues inside the
 * script, so skipping or reordering a call leaves broken markup. The isTrial and deviceActivated
 * flags go to both writePageStart and each writeMessageEntry, and the page is consistent only when
 * the same values are passed to both: the CSS chosen at the start shows the button that matches
 * how the entries are cut.
 */
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Holds no state; every method writes straight to the caller's BufferedWriter and lets any
 * IOException propagate, leaving whatever was already written in the writer.
 */
public class DeletedMessagePage {

    /**
     * Emits the doctype, the head, the styles and the opening of the script. It ends inside the
     * DataTables options object, right after "aaData": [, so that writeMessageEntry can append
     * rows there. Which CSS rules are written depends on the two flags; see the branches below.
     */
    public static void writePageStart(BufferedWriter htmlWriter, boolean isTrial, boolean deviceActivated) throws IOException {
        // The .start-hidden-messages and .start-hidden-fragments classes keep both tables hidden
        // until the page script has built them, and the striped row colours override the
        // DataTables defaults. The DataTables stylesheet URL comes from Util.getHTMLResURL, so it
        // resolves to wherever that helper points the local resources.
        htmlWriter.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
                "<html>\n" +
                "    <head>\n" +
                "        <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-16\" />\n" +
                "        \n" +
                "        <title>Decipher TextMessage Recovery</title>       \n" +
                "        <style>.dateSec { color:white; }\n" +
                "            \n" +
                "            </style>\n" +
                "        \n" +
                "        <link rel=\"stylesheet\" type=\"text/css\" charset=\"UTF-8\" href=\"" + Util.getHTMLResURL("res/lib/jquery.dataTables.min.css") + "\" />\n" +
                "        \n" +
                "        <link href=\"http://netdna.bootstrapcdn.com/twitter-bootstrap/2.3.2/css/bootstrap-combined.min.css\" rel=\"stylesheet\" charset=\"utf8\" />\n" +
                "        \n" +
                "        <style>\n" +
                "            table.dataTable tr.odd { background-color: #e2f2ff; }\n" +
                "            table.dataTable tr.even { background-color: white; }\n" +
                "            \n" +
                "            table.dataTable tr.odd td.sorting_1 { background-color: #d3f0ff; }\n" +
                "            table.dataTable tr.odd td.sorting_2 { background-color: #DADCFF; }\n" +
                "            table.dataTable tr.odd td.sorting_3 { background-color: #E0E2FF; }\n" +
                "            table.dataTable tr.even td.sorting_1 { background-color: #e2f2ff; }\n" +
                "            table.dataTable tr.even td.sorting_2 { background-color: #F2F3FF; }\n" +
                "            table.dataTable tr.even td.sorting_3 { background-color: #F9F9FF; }\n" +
                "            \n" +
                "            .dataTables_info { font-size:140%; }\n" +
                "            \n" +
                "            li { line-height: 28px; }\n" +
                "            \n" +
                "            .start-hidden-messages { display: none;}\n" +
                "            \n" +
                "            .start-hidden-fragments { display: none;}\n");
        
        // Chooses which call-to-action button stays visible by hiding the other class. A trial
        // hides .activate, so the upgrade button shows. A non-trial activated device hides both. A
        // non-trial device that is not activated hides only .upgrade, so the activate button
        // shows. These classes match the two links written in writeAfterFragments.
        if(!isTrial) {
            htmlWriter.write(".upgrade {display: none;}\n");
            
            // When deviceActivated is false, .activate stays visible; this matches the
            // not-activated branch of writeMessageEntry, which cuts the text to five characters.
            if(deviceActivated) htmlWriter.write(".activate {display: none;}\n");
        }
        else { // trial
            // deviceActivated is ignored for trials, so the upgrade button is the only one shown.
            htmlWriter.write(".activate {display: none;}\n");
        }
        
        // Closes the style block and writes the page script. table2csv builds CSV text from the
        // message table. In "full" mode it reads every record by index up to fnRecordsTotal;
        // otherwise it reads only the rows visible after filtering and paging. strip_tags removes
        // the markup from each cell and csv_row quotes it. On document ready the ie-warn box is
        // hidden and parse_stuff runs from a timer. setup_message_table sorts by column 2, the
        // date, in descending order and shows 50 rows per page; the -1 in aLengthMenu is the
        // DataTables value for showing all rows.
        htmlWriter.write("</style>\n" +
                "        \n" +
                "        <script type=\"text/javascript\" charset=\"utf8\" src=\"" + Util.getHTMLResURL("res/lib/jquery.min.js") + "\" charset=\"utf8\"></script>\n" +
                "        <script type=\"text/javascript\" charset=\"utf8\" src=\"" + Util.getHTMLResURL("res/lib/jquery.dataTables.min.js") + "\"></script>\n" +
                "        \n" +
                "        <!-- be sure to include jquery before bootstrap -->\n" +
                "        \n" +
                "        \n" +
                "        \n" +
                "        <script type=\"text/javascript\" charset=\"utf-8\">\n" +
                "            \n" +
                "            function table2csv(oTable, exportmode, tableElm) {\n" +
                "                var csv = '';\n" +
                "                var headers = [];\n" +
                "                var rows = [];\n" +
                "                \n" +
                "                // Get header names\n" +
                "                $(tableElm+' thead').find('th').each(function() {\n" +
                "                                                     var $th = $(this);\n" +
                "                                                     var text = $th.text();\n" +
                "                                                     var header = '\"' + text + '\"';\n" +
                "                                                     // headers.push(header); // original code\n" +
                "                                                     if(text != \"\") headers.push(header); // actually datatables seems to copy my original headers so there ist an amount of TH cells which are empty\n" +
                "                                                     });\n" +
                "                csv += headers.join(',') + \"\\n\";\n" +
                "                \n" +
                "                // get table data\n" +
                "                if (exportmode == \"full\") { // total data\n" +
                "                    var total = oTable.fnSettings().fnRecordsTotal()\n" +
                "                    for(i = 0; i < total; i++) {\n" +
                "                        var row = oTable.fnGetData(i);\n" +
                "                        row = csv_row(row);\n" +
                "\n" +
                "                        rows.push(row);\n" +
                "                    }\n" +
                "                } else { // visible rows only\n" +
                "                    $(tableElm+' tbody tr:visible').each(function(index) {\n" +
                "                                                         var row = oTable.fnGetData(this);\n" +
                "                                                         row = csv_row(row);\n" +
                "                                                         rows.push(row);\n" +
                "                                                         })\n" +
                "                }\n" +
                "                csv += rows.join(\"\\n\");\n" +
                "                csv = $('<div/>').text(csv).html(); // escaped: the cells' text is spliced into the markup below\n" +
                "                \n" +
                "                // if a csv div is already open, delete it\n" +
                "                close_alert();\n" +
                "                \n" +
                "                // open a div with a download link\n" +
                "                $('#export_buttons').append('<div class=\"csv-data alert\" id=\"export-alert\"><button type=\"button\" class=\"close\" onClick=\"close_alert()\">&times;</button><p>Your CSV data is below, please select all (Command+a or Ctrl+a) and you can copy the selection for use in another editor (Command+c or Ctrl+c).<form enctype=\"multipart/form-data\" method=\"post\" action=\"/csv.php\"></p><textarea class=\"form\" name=\"csv\" style=\"width:100%; height:200px\">'+csv+'</textarea></form></div>');\n" +
                "                \n" +
                "                $('#csv-body').html('<p>Your CSV data is below, please select all (Command+a or Ctrl+a) and you can copy the selection for use in another editor (Command+c or Ctrl+c).<form enctype=\"multipart/form-data\" method=\"post\" action=\"/csv.php\"></p><textarea class=\"form\" name=\"csv\" style=\"width:100%; height:200px\">'+csv+'</textarea></form>');\n" +
                "                //$('#myModal').modal();\n" +
                "            }\n" +
                "            \n" +
                "            function csv_row(row) { // each cell quoted as the headers are, its quotes doubled\n" +
                "                return $.map(row, function(cell) { return '\"' + strip_tags(cell).replace(/\"/g, '\"\"') + '\"'; }).join(',');\n" +
                "            }\n" +
                "            \n" +
                "            function strip_tags(html) {\n" +
                "                var tmp = document.createElement(\"div\");\n" +
                "                tmp.innerHTML = html;\n" +
                "                return tmp.textContent||tmp.innerText;\n" +
                "            }\n" +
                "            \n" +
                "            function close_alert() {\n" +
                "                if($('.csv-data').length) $('.csv-data').remove();\n" +
                "            }\n" +
                "            \n" +
                "            $(document).ready(function() {\n" +
                "                              \n" +
                "                              $('#ie-warn').hide();\n" +
                " setTimeout(parse_stuff, 3);\n" +
                "                 });\n" +
                "            \n" +
                "            \n" +
                "            var oTable;\n" +
                "\n" +
                "function setup_message_table() {\n" +
                "            var asInitVals = new Array();\n" +
                "            \n" +
                "            \n" +
                "            oTable = $('#example').dataTable({\n" +
                "                                                 \"aaSorting\": [[ 2, \"desc\" ]],\n" +
                "                                                 \"iDisplayLength\": 50,\n" +
                "                                                 \"aLengthMenu\": [\n" +
                "                                                                 [10, 25, 50, 100, 1000, -1],\n" +
                "                                                                 [10, 25, 50, 100, 1000, \"All\"]\n" +
                "                                                                 ],\n" +
                "                                                 \"aoColumnDefs\": [\n" +
                "                                                                  { \"sWidth\": \"150px\", \"aTargets\": [ 2 ] }\n" +
                "                                                                  ],\n" +
                "                                                 \"aaData\": [\n ");
    }

    /**
     * Appends one four-cell row to the message aaData array: contact, direction, date and
     * contents. The cell count must stay equal to the four aoColumns written by
     * writeAfterMessages. isFirst must be true only for the first row, so that rows are separated
     * by commas with no leading comma: three messages give [..],[..],[..]. Each cell is a
     * JavaScript expression inside the array literal, so text is escaped for HTML, because the
     * table renders it as markup, and then for a double-quoted JavaScript string.
     */
    public static void writeMessageEntry(BufferedWriter htmlWriter, PDB.RecoveredMessage m, DateFormat formatter, ResourceBundle res, Date fakeDate, boolean isFirst, String nameLookedUp, boolean isTrial, boolean deviceActivated) throws IOException {
        if(isFirst) htmlWriter.write("["); else htmlWriter.write(",[");
        htmlWriter.write("\"");
        // escapeHtml4 runs first and turns <, >, & and quotes into entities, so the name is shown
        // as text: A&B "x" becomes A&amp;B &quot;x&quot;. escapeJava then backslash-escapes
        // backslashes, control characters and non-ASCII characters, which JavaScript reads the
        // same way, so the result stays inside the surrounding quotes. A null name passes through
        // both escapers as null, and write then throws NullPointerException.
        htmlWriter.write(StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(nameLookedUp))); // contact
        htmlWriter.write("\",");
        
        htmlWriter.write("\""); // direction
        // Written without escaping, so the bundle values for RECOVER_DELETED_RECV and
        // RECOVER_DELETED_SENT have to be plain text without double quotes or backslashes.
        // getString throws MissingResourceException if a key is absent.
        htmlWriter.write((m.incoming ? res.getString("RECOVER_DELETED_RECV") : res.getString("RECOVER_DELETED_SENT")));
        htmlWriter.write("\",");
        
        // When PDB.isAbsurdDate accepts the stored date, fakeDate is used instead. The assignment
        // writes back into m, so the caller's message object keeps fakeDate after this call.
        if(PDB.isAbsurdDate(m.date)) m.date = fakeDate;
        // %1$ts prints the date as seconds since the Unix epoch, inside a dateSec span that the
        // page CSS colours white, so the cell's text starts with that number ahead of the visible
        // formatted date. For second counts with the same number of digits, text order matches
        // time order. The escaped quotes come out as \", which is a quote inside the JavaScript
        // string. The cell's opening quote is part of this format string; the closing quote comes
        // two lines later.
        htmlWriter.write(String.format("\"<span class=\\\"dateSec\\\">(%1$ts)</span><br/>",m.date));
        // The formatted date goes through the same two-step escaping as the contact name, because
        // a locale pattern can produce quotes or non-ASCII letters.
        htmlWriter.write(StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(formatter.format(m.date))));
        htmlWriter.write("\",");

        // In trial mode only the first five characters are sent to the page, followed by a
        // purchase link, so the full text never reaches the HTML.
        if(isTrial) {
            // Math.min keeps substring within bounds for short texts: "Hi" gives "Hi", "Hello
            // there" gives "Hello", and an empty message gives "". A null message throws
            // NullPointerException at length().
            String sub = m.message.substring(0, Math.min(m.message.length(), 5));
            htmlWriter.write("\"");
            // The link markup is appended after escapeHtml4, so it renders as a real link, while
            // escapeJava still escapes its quotes for the JavaScript string.
            htmlWriter.write(StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(sub)+" ... To see the rest of this message, <a href=\"http://vendor.example/purchase-text-message.html?src=recover\" target=\"_blank\">upgrade to the full version of Decipher TextMessage.<a/>"));
            htmlWriter.write("\"");
        }
        else {
            // Full text is written only for non-trial, activated devices. The HTML-escaped text is
            // passed through Util.encodeURIComponent and wrapped in a decodeURIComponent call,
            // which the browser evaluates when it builds the array. That helper's output therefore
            // has to be something decodeURIComponent accepts, and it must not contain an unescaped
            // double quote.
            if(deviceActivated) {
                htmlWriter.write("decodeURIComponent(");
                htmlWriter.write("\"");
                htmlWriter.write(Util.encodeURIComponent(StringEscapeUtils.escapeHtml4(m.message)));
                htmlWriter.write("\"");
                htmlWriter.write(")");
            }
            else { // not activated
                // Same five-character cut as the trial branch, but the appended link points to
                // help about activating this device.
                String sub = m.message.substring(0, Math.min(m.message.length(), 5));
                htmlWriter.write("\"");
                htmlWriter.write(StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(sub)+" ... To see the rest of this message, <a href=\"http://faq.vendor.example/solution/articles/166836-i-see-messages-that-my-phone-is-not-activated-what-does-that-mean-\" target=\"_blank\">activate this device in Decipher TextMessage.<a/>"));
                htmlWriter.write("\"");
            }
        }
        
        // Closes this row only; writeAfterMessages closes the outer aaData array.
        htmlWriter.write("]");
    }
    
    /**
     * Closes the message aaData array, defines the four column titles, ends setup_message_table
     * and begins setup_fragment_table. It stops right after that function's "aaData": [, so the
     * writeFragment rows follow. If no message was written, the array stays empty and the table is
     * built with no rows.
     */
    public static void writeAfterMessages(BufferedWriter htmlWriter) throws IOException {
        htmlWriter.write("],\n" +
                         "                                                 \"aoColumns\": [\n" +
                         "                                                               { \"sTitle\": \"Other Party\" },\n" +
                         "                                                               { \"sTitle\": \"Sent/Received\" },\n" +
                         "                                                               { \"sTitle\": \"Date\" },\n" +
                         "                                                               { \"sTitle\": \"Contents\"}\n" +
                         "                                                               ]\n" +
                         "                                                 });\n" +
                         "            \n" +
                         "\n" +
                         "            }\n" +
                         "            \n" +
                         "            function setup_fragment_table() {\n" +
                         "                $('#fragments').dataTable( { \"aLengthMenu\": [\n" +
                         "                                                                 [10, 25, 50, 100, 1000, -1],\n" +
                         "                                                                 [10, 25, 50, 100, 1000, \"All\"]\n" +
                         "                                                                 ],\n" +
                         " \"aaData\": [");
    }
    
    /**
     * Appends a one-cell row to the fragment table. Like writeMessageEntry, it relies on isFirst
     * being true only for the first fragment to place the commas. No flag is passed here, so
     * fragments are written in full whatever the trial or activation state.
     */
    public static void writeFragment(BufferedWriter htmlWriter, PDB.RecoveredMessage f, boolean isFirst) throws IOException {
        if(isFirst) htmlWriter.write("["); else htmlWriter.write(",[");
        
        // Uses the same HTML escaping, percent-encoding and decodeURIComponent wrapping as a full
        // message, so the fragment is shown as plain text.
        htmlWriter.write("decodeURIComponent(");
        htmlWriter.write("\"");
        htmlWriter.write(Util.encodeURIComponent(StringEscapeUtils.escapeHtml4(f.message)));
        htmlWriter.write("\"");
        htmlWriter.write(")");
        
        htmlWriter.write("]");
    }
    
    /**
     * Writes the rest of the page: it closes the fragment array with a single Contents column,
     * ends setup_fragment_table, defines parse_stuff and writes the whole body. parse_stuff first
     * binds both export buttons, then builds the message table, reveals it and hides its loading
     * banner, and does the same for fragments. If a table setup throws, the show and hide calls
     * after it do not run, so that loading banner stays on screen.
     */
    public static void writeAfterFragments(BufferedWriter htmlWriter) throws IOException {
        // The body ids must match the script. parse_stuff binds export_visible and export_all;
        // example and fragments are the tables the two setup functions fill; export_buttons
        // receives the CSV alert from table2csv; and ie-warn is hidden on ready. The upgrade and
        // activate links carry the classes that writePageStart hides. The Bootstrap script is
        // loaded last, after the body.
        htmlWriter.write("],\n" +
                         "                                          \"aoColumns\": [ { \"sTitle\": \"Contents\" } ]\n" +
                         "                                          });\n" +
                         "                \n" +
                         "            }\n" +
                         "            \n" +
                         "            \n" +
                         "            function parse_stuff(){ \n" +
                         "                           \n" +
                         "                           // bind buttons\n" +
                         "                           // export only what is visible right now (filters & paginationapplied)\n" +
                         "                           $('#export_visible').click(function(event) {\n" +
                         "                                                      event.preventDefault();\n" +
                         "                                                      table2csv(oTable, 'visible', 'table#example');\n" +
                         "                                                      });\n" +
                         "                           \n" +
                         "                           // export all table data\n" +
                         "                           $('#export_all').click(function(event) {\n" +
                         "                                                  event.preventDefault();\n" +
                         "                                                  table2csv(oTable, 'full', 'table#example');\n" +
                         "                                                  });\n" +
                         "                           \n" +
                         "                           setup_message_table();\n" +
                         "                           \n" +
                         "                           $('.start-hidden-messages').show();\n" +
                         "                           $('.loading-messages').hide();\n" +
                         "                           \n" +
                         "                           setup_fragment_table();\n" +
                         "                           \n" +
                         "\n" +
                         "                           \n" +
                         "                           $('.start-hidden-fragments').show();\n" +
                         "                           $('.loading-fragments').hide();\n" +
                         "                           }\n" +
                         "            \n" +
                         "            \n" +
                         "            </script>\n" +
                         "    </head>\n" +
                         "    <body>\n" +
                         "        <div class=\"container\">\n" +
                         "            \n" +
                         "            \n" +
                         "            <div id=\"export_buttons\">\n" +
                         "                \n" +
                         "                <h1>Decipher TextMessage Recover!</h1>\n" +
                         "                <br/>\n" +
                         "                \n" +
                         "               \n" +
                         "                \n" +
                         "                <div>\n" +
                         "                    <img src=\"http://cdn.vendor.example/messages_recovery_icon.png\" class=\"pull-left\" style=\"margin-right:5px\">\n" +
                         "                        <ol style=\"color:#0099FF;list-style-position:inside;\"><h4>\n" +
                         "                            <li>(Optional) Search for the contact or message text that you're interested in finding.</li>\n" +
                         "                            <li>Press \"Export Search Results\" or \"Export All\" to get your messages as copyable text.</li>\n" +
                         "                            <li>Select your text and copy it for pasting into the editor of your choice!</li>\n" +
                         "                        </h4></ol>\n" +
                         "                        <!--</h4>-->\n" +
                         "                        </div>\n" +
                         "                \n" +
                         "                <p><span style=\"color:#e34f22;\"><strong>Please note:</strong></span> When you delete a text message on your iPhone, the message is just marked as deleted.  At some point in the future, the space for those deleted messages is reused or discarded. Below is a list of messages found in the scratch space of the backups for the currently selected phone. If your message isn't listed below, make sure to also try pressing <b>NEXT</b> at the bottom of the list to see more entries.</p><p><span style=\"color:#e34f22;\"><strong>Having trouble?</strong></span> Email us at <a href=\"http://vendor.example/support.html\">info@vendor.example!</a> You can also try the old recovery interface by checking \"Use Old Recovery Window\" in the Decipher TextMessage preferences.</p><p>If your browser can support emoji, you can see this thumbs up: &#128077;!</p>\n" +
                         "                \n" +
                         "                <!--<p>NOTE: Your iPhone backups must be in the iTunes backup folder for Decipher TextMessage to successfully search for deleted texts.  If you have moved them, please move them back.</p>-->\n" +
                         "                \n" +
                         "                \n" +
                         "                <br/><br/>\n" +
                         "                \n" +
                         "                <div class=\"text-left\">\n" +
                         "                    <button id=\"export_visible\" class=\"btn btn-inverse\">Export Search Results</button>\n" +
                         "                    \n" +
                         "                    <button id=\"export_all\" class=\"btn btn-inverse\">Export All</button>\n" +
                         "                    \n" +
                         "                    <a href=\"http://vendor.example/purchase-text-message.html?src=recover\" id=\"upgrade\" class=\"upgrade btn btn-success\">See Full Message Text</a>\n" +
                         " <a href=\"http://faq.vendor.example/solution/articles/166836-i-see-messages-that-my-phone-is-not-activated-what-does-that-mean-\" id=\"activate\" class=\"activate btn btn-success\">See Full Message Text</a>\n" +
                         "                    <br/><br/>\n" +
                         "                </div>\n" +
                         "                \n" +
                         "            </div>\n" +
                         "            \n" +
                         "            <div>\n" +
                         "                <div class=\"alert alert-error\" id=\"ie-warn\">\n" +
                         "                    <b>Internet Explorer users:</b> If you see a bar at the top or bottom of this window about ActiveX, please click it and select \"Allow Blocked Content\" to enable search and paging through your recovered messages! (If the warning bar disappears before you can click it, press Ctrl+R or F5 to refresh the page.)\n" +
                         "                </div>\n" +
                         "                \n" +
                         "                \n" +
                         "                <div class=\"hero-unit loading-messages\">\n" +
                         "                    <h1>Please Wait</h1>\n" +
                         "                    <p>Loading and formatting recovered text messages...</p><p>Problems? <a href=\"http://vendor.example/support.html\" target=\"_blank\">Email us at info@vendor.example!</a></p>\n" +
                         "                    <div class=\"progress progress-striped active\">\n" +
                         "                        <div class=\"bar\" style=\"width: 100%;\"></div>\n" +
                         "                    </div>\n" +
                         "                </div>\n" +
                         "                \n" +
                         "                <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" id=\"example\" class=\"display start-hidden-messages\" style=\"width:100%\"></table>\n" +
                         "            </div>\n" +
                         "            \n" +
                         "            \n" +
                         "            <div>\n" +
                         "                <br/><br/>\n" +
                         "                <hr/>\n" +
                         "                <h3>Message Fragments</h3>\n" +
                         "                <p>Sometimes after you delete a message, the entire message isn't recoverable. However, we are able to recover some text that is associated with your deleted messages. Below is the collection of these \"message fragments.\" We recommend scrolling through, or using the search box, to look through these messages.</p>\n" +
                         "                \n" +
                         "                <div class=\"hero-unit loading-fragments\">\n" +
                         "                    <h1>Please Wait</h1>\n" +
                         "                    <p>Loading and formatting recovered text fragments...</p><p>Problems? <a href=\"http://vendor.example/support.html\" target=\"_blank\">Email us!</a></p>\n" +
                         "                    <div class=\"progress progress-striped active\">\n" +
                         "                        <div class=\"bar\" style=\"width: 100%;\"></div>\n" +
                         "                    </div>\n" +
                         "                </div>\n" +
                         "                \n" +
                         "                <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" id=\"fragments\" class=\"display start-hidden-fragments\" style=\"width:100%\">\n" +
                         "                    \n" +
                         "                </table>\n" +
                         "            </div>\n" +
                         "        </div>\n" +
                         "    <br/><br/></body> <script type=\"text/javascript\" charset=\"utf8\" src=\"http://netdna.bootstrapcdn.com/twitter-bootstrap/2.3.2/js/bootstrap.min.js\"></script>\n" +
                         "</html>");
    }
}
