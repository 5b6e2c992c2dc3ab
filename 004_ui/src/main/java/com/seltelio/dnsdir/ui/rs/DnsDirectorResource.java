/*
 * Serves the DNS Director page as one HTML fragment from a single GET handler, and what it shows
 * depends on whether the service reports the license as accepted. The handler looks up
 * DnsDirectorService and may record acceptance from the query string. It then always emits an
 * inline script, followed by either the license text with an accept link or, once accepted, a
 * collapsible configuration panel, the service's response tables and a collapsible about panel.
 * The script calls back into the dnsdir REST paths for acceptance and CSV export, so acceptance
 * state lives in the service and not in this resource.
 */
package com.seltelio.dnsdir.ui.rs;

import com.seltelio.dnsdir.api.DnsDirectorService;
import com.seltelio.dnsdir.model.DnsDirector;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.sdn.rs.misc.ServiceProperty;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * Relative path dnsdir; this resource exposes only the one GET method and no sub-paths.
 */
@Path("dnsdir")
public class DnsDirectorResource extends ControllerResource {

    @GET
    public Response hello() {

        // License text as HTML with <br/> line breaks, built on every request but appended only in
        // the branch where acceptance has not been recorded.
        String eula =
            "<b>FREE DNS DIRECTOR LICENSE AGREEMENT – VIRTUAL (“Agreement“)</b><br/><br/>" +
            "You and Licensor agree:<br/><br/>" +
            "PARTIES: The Product is licensed to you by Northwind Systems, Inc. if you are outside of the<br/>" +
            "USA, or Northwind Systems (USA) Inc., if you are in the USA, (each a “Licensor”). In this<br/>" +
            "Agreement, “You“ means the entity downloading this software from the HP SDN App Store, and<br/>" +
            "“Your“ has a corresponding meaning.<br/><br/>" +
            "EFFECTIVE DATE: The Agreement is effective from the time of the download, and<br/>" +
            "downloading evidences Your acceptance of this Agreement.<br/><br/>" +
            "USE/OWNERSHIP. Licensor licenses to you one (1) Northwind SDN Director and standard end<br/>" +
            "user manual (collectively “Product”), under a perpetual, non-exclusive, non-transferable, non-<br/>" +
            "assignable object code license for your use at the site to which it was originally downloaded.<br/>" +
            "Your license permits Product use only for end use purposes (and not for redistribution by You).<br/>" +
            "No reviews may be published or provided to third parties without Licensor’s prior written<br/>" +
            "approval. All rights and ownership in the Product shall at all times remain solely with Licensor.<br/><br/>" +
            "RESTRICTIONS. You may not: (a) copy, distribute, export, translate, disclose or make<br/>" +
            "available to any third party for free or on a commercial basis, the Product, or any component<br/>" +
            "thereof, or disclose how the Product works, except as expressly permitted for in this Agreement;<br/>" +
            "or (b) reverse engineer, disassemble, decompile, or electronically transfer into another computer<br/>" +
            "language, the Product or any component thereof.<br/><br/>" +
            "CONFIDENTIAL AND PROPRIETARY INFORMATION (“C&PI”). You agree to keep<br/>" +
            "confidential and use best efforts to prevent and protect the Products from unauthorized disclosure<br/>" +
            "and use.<br/><br/>" +
            "WARRANTY. THE PRODUCT IS PROVIDED “AS IS”. LICENSOR MAKES NO<br/>" +
            "WARRANTIES OF ANY KIND, EXPRESS OR IMPLIED, WITH RESPECT TO THE<br/>" +
            "PRODUCT, INCLUDING WITHOUT LIMITATION ANY WARRANTY AS TO TITLE,<br/>" +
            "FITNESS FOR INTENDED PURPOSE, OR MERCHANTABILITY. IN NO EVENT WILL<br/>" +
            "LICENSOR BE LIABLE FOR ANY DIRECT OR INDIRECT, PUNITIVE, SPECIAL,<br/>" +
            "INCIDENTAL OR CONSEQUENTIAL DAMAGES IN CONNECTION WITH OR ARISING<br/>" +
            "OUT OF THE PRODUCT OR THIS AGREEMENT HOWEVER CAUSED AND<br/>" +
            "REGARDLESS OF THE LEGAL THEORY OF LIABILITY. YOU ACKNOWLEDGE THAT<br/>" +
            "AS LICENSOR IS MAKING THE LICENSE AND PRODUCT AVAILABLE WITH NO<br/>" +
            "CHARGE TO YOU, THIS IS A FAIR ALLOCATION OF RISK.<br/><br/>" +
            "SUPPORT. You acknowledge that You are not paying for, and Licensor is not required to<br/>" +
            "provide, any implementation, training services or maintenance or technical support for the<br/>" +
            "Product.<br/><br/>" +
            "GENERAL. This is the entire agreement between the parties regarding the free license of the<br/>" +
            "Product to You. Notwithstanding any agreement or understanding to the contrary between the<br/>" +
            "Licensor and You, no other agreement governs the license of Product by Licensor to You.<br/>" +
            "Ontario law applies, excepting its choice of law provisions and Toronto shall be the venue.<br/><br/>";

        // Browser code emitted with every page. It first scans document.cookie for the
        // X-Auth-Token entry and keeps the value after '=' in xtoken, which both AJAX calls send
        // as a header; if no cookie matches, xtoken stays the empty string. exportCsv opens the
        // fetched CSV as a data URL in a new window. acceptEULA reloads the page on success so the
        // server re-renders the accepted view. The remaining handlers start both panels hidden and
        // swap their [+]/[-] labels on each click.
        String script =
            // export
            "var ca = document.cookie.split(';');" +
            "var xtoken ='';" +
            " for(var i=0; i<ca.length; i++) { if (ca[i].indexOf('X-Auth-Token') != -1 ) { xtoken=ca[i].split('=')[1];break; }  };" +
            "function exportCsv() {" +
            "$.ajax({" +
            "type:'GET'," +
            "beforeSend: function(xhr) { xhr.setRequestHeader( 'X-Auth-Token', xtoken ); xhr.setRequestHeader( 'contentType', 'application/octet-stream' ); }," +
            "url: '/sdn/dnsdir/v1.0/dnsdirector/history.csv'," +
            "success: function(csvdata) { " +
            "newwin=window.open('data:text/csv,'+ encodeURI(csvdata), 'Dnsdir CSV data');" +
            "}," +
            "error: function(xhr, textStatus, err) { " +
            "alert('export csv error:'+textStatus);" +
            " }" +
            "});" +
            "}\n" +

            // EULA accept
            "function acceptEULA() {" +
            "$.ajax({" +
            "type:'GET'," +
            "beforeSend: function(xhr) { xhr.setRequestHeader( 'X-Auth-Token', xtoken ); xhr.setRequestHeader( 'contentType', 'application/octet-stream' ); }," +
            "url: '/sdn/dnsdir/v1.0/dnsdirector/eulaaccept'," +
            "success: function(data) { " +
            "location.reload(true);" +
            "}," +
            "error: function(xhr, textStatus, err) { " +
            "alert('accept EULA error:'+textStatus);" +
            " }" +
            "});" +
            "}\n" +

            // collapsible about and config panels
            "jQuery('#about-dnsdir').hide();jQuery('#config-dnsdir').hide();" +
            "jQuery('#show-about').click(function() {jQuery('#about-dnsdir').toggle(400); if(jQuery('#show-about').text().indexOf('[+]') != -1) jQuery('#show-about').text('[-]'); else jQuery('#show-about').text('[+]');});\n" +
            "jQuery('#show-config').click(function() {jQuery('#config-dnsdir').toggle(400);if(jQuery('#show-config').text().indexOf('[+]') != -1) jQuery('#show-config').text('[-]'); else jQuery('#show-config').text('[+]');});\n" +
            "jQuery('#show-capture').click(function() {jQuery('#about-dnsdir').hide(400); jQuery('#config-dnsdir').hide(400); });\n" +
            "jQuery('#dnsdirCsvExport ').on('click', function (event) {exportCsv.apply();});\n";

        // The service lookup is called with no service properties.
        ServiceProperty[] props = {};
        // Every later step calls this service, so the page depends on the lookup returning an
        // instance.
        DnsDirectorService svc = (DnsDirectorService) get(DnsDirectorService.class, props);
        // The EULA can also be accepted through the query string
        String qry = uriInfo.getRequestUri().getQuery();
        // Any query containing the substring dnsdir_accepted counts, whatever its value or
        // position, e.g. ?x=1&dnsdir_accepted. This runs before getEULAAccepted is read below, so
        // the same request already renders the accepted view.
        if( qry != null && qry.contains("dnsdir_accepted") )
            svc.setEULAAccepted(); 
       
        StringBuilder str = new StringBuilder();

        //script
        str.append("<script>");
        // The script comes first and is included even on the license view, because the accept link
        // calls acceptEULA, which is defined there.
        str.append(script);
        str.append("</script>");

        // Read after the optional query-string acceptance above; reading it earlier would make
        // that request still show the license.
        boolean accepted = svc.getEULAAccepted();

        if( !accepted ) {
            str.append(eula);
            // The javascript: link runs acceptEULA from the script block, which calls the
            // eulaaccept REST path and reloads on success.
            str.append("<a href='javascript: acceptEULA()'><i> Click here to accept the Northwind End User License Agreement </i></a>");
            } else { 
                // Service-built HTML for the response tables, inserted unchanged between the
                // configuration and about sections.
                String status = svc.getResponseTables();
                // about site design details
                String about = "<div id='about-dnsdir'>" +
                    "<div id='logo-dnsdir'><img src='/sdn/ui/dnsdirector/app/dns-director.png'  width='80px' height='80px'/></div>" +
                    "<div id='text-dnsdir'>" +
                    "<a href='http://www.northwind.example'>Northwind</a>'s DNS Director, combined with the HP SDN Architecture enables you to simplify " +
                    "end-to-end network security and increase the efficiency, agility and resilience of your network, providing you with central DNS security, " +
                    "globally delivered.</div>" +
                    "<div><img src='/sdn/ui/dnsdirector/app/about.png'/></div>"+
                    "</div>";
 
                // config details
                String config = "<div id='config-dnsdir' >" +
                    "<table class='dnsdir-properties'>" +
                    "<tr><td class='propertyname'>Designated switches :</td><td>"+
                      svc.getDataPathIds()+"</td></tr>" +
                    "<tr><td class='propertyname'>Preferred DNS Server :</td><td>"+
                      svc.getPreferredDnsServer()+"</td></tr>" +
                    "<tr><td class='propertyname'>Preferred DNS Port :</td><td>"+
                      svc.getPreferredDnsPort()+"</td></tr>" +
                    "<tr><td class='propertyname'>DNS Cache Size :</td><td>"+
                      svc.getDnsCacheSize()+"</td></tr>" +
                    "<tr><td class='propertyname'>DNS History Size :</td><td>"+
                       svc.getDnsHistorySize()+"</td></tr>" +
                    "<tr><td class='propertyname'>DNS Request Timeout (sec) : </td><td>"+
                       svc.getDnsRequestTimeout()+"</td></tr></table>" +
                    "This configuration may be changed in '/etc/seltelio/dnsdir.properties'" +
                    "</div>";

                // dnsdir exposed config titles, UI 
                    str.append("<div class='dnsdir' ><h3><div id='show-config' title='click to toggle' >[+]</div> &nbsp; Configuration</h3>");
                    // The script hides the config div at first, and the show-config element in the
                    // heading toggles it. Each value cell holds the getter's string form, so a
                    // null object result would render as the text null.
                    str.append(config);
                    // Closes the outer dnsdir div opened together with the configuration heading.
                    str.append("</div><br/>");
                    str.append("<div>");
                    str.append(status);
                    str.append("</div>");

                // dnsdir about title, collapsible and closed
                    str.append("<div class='dnsdir'><h3><div id='show-about' title='click to toggle' >[+]</div> &nbsp; About DnsDirector</h3> ");
                    // The about panel starts hidden like the config panel and opens through the
                    // show-about toggle in its heading.
                    str.append(about);
                    str.append("</div><div class='footer'> DNS Director 1.0.2-0926</div>");
            }
        // Both branches end here, so the body is always a single HTML string.
        return ok( str.toString() ).build();
    }

    /**
     * Builds a JSON node for a DNS Director; only a default name is set.
     * 
     * @param s the entity to convert
     * @param mapper the object mapper to use
     * @return the root node of an object to be rendered as JSON
     */
    static JsonNode json(DnsDirector s, ObjectMapper mapper) {
        // The entity argument is never read, so every call yields the same one-field object
        // whatever it is given.
        ObjectNode node = mapper.createObjectNode();
        node.put("name", "default-name");
        return node;
    }

}
