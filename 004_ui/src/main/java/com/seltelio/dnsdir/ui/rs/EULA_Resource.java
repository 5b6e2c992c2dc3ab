package com.seltelio.dnsdir.ui.rs;

import com.seltelio.dnsdir.api.DnsDirectorService;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.sdn.rs.misc.ServiceProperty;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * EULA accepted resource.
 */

@Path("dnsdir-accepted")
public class EULA_Resource extends ControllerResource {

    /**
     * Marks the EULA as accepted.
     * @return a confirmation page with a link to continue
     */

    @GET
    public Response accept() {
        ServiceProperty[] props = {};
        DnsDirectorService svc = (DnsDirectorService) get(DnsDirectorService.class, props);

        svc.setEULAAccepted(); 

        return ok( "EULA summary accepted <br/><a href='?'>continue</a>" ).build();
    }
}
