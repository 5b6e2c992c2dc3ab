// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.sdn.rs.misc;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/** Base of the REST resources: service look-up and responses. */
public class ControllerResource {
    @Context
    protected UriInfo uriInfo;

    protected <T> T get(Class<T> type, ServiceProperty... properties) {
        return ServiceLocator.INSTANCE.get(type, properties);
    }

    protected Response.ResponseBuilder ok(Object entity) {
        return Response.ok(entity);
    }
}
