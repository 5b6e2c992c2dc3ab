/*
 * Serves the REST endpoints under the dnsdirector path: a status check, a CSV history download and
 * an endpoint that records acceptance of the EULA. Each handler looks up DnsDirectorService
 * through the inherited get method and wraps its text in a response built by the inherited ok
 * helper.
 */
package com.seltelio.dnsdir.rs;

import com.seltelio.dnsdir.api.DnsDirectorService;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.sdn.rs.misc.ServiceProperty;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("dnsdirector")
public class DnsDirectorResource extends ControllerResource {

	private static final Logger LOG = LoggerFactory.getLogger(DnsDirectorResource.class);
	
	@Path("status")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getStatus () {
	  LOG.info("dnsdir: getStatus");
	  DnsDirectorService d = get(DnsDirectorService.class, new ServiceProperty[0]);
	  // The status body is a fixed JSON literal and does not depend on the looked-up service.
	  String response = "{\"dnsdir\" : \"status\"}";
	  return ok(response).build();
	}
	
	
	@Path("history.csv")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response getHistoryCsv () {
	  DnsDirectorService d = get(DnsDirectorService.class, new ServiceProperty[0]);
	  // The service's CSV text is sent unchanged as the plain-text body.
	  String historyCsv = d.getHistoryCsv();
	  return ok(historyCsv).build();
	}
	
	
	@Path("eulaaccept")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response setEulaAccept () {
	  DnsDirectorService d = get(DnsDirectorService.class, new ServiceProperty[0]);
	  boolean res = d.setEULAAccepted();
	  // Both outcomes go through the same ok builder, so callers tell success from failure only by
	  // the body text.
	  return ok(res ? "ok" : "fail").build();
	}

	
	
	
}
