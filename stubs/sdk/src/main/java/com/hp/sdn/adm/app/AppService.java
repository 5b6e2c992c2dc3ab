// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationFilter;

import java.io.File;
import java.util.List;

public interface AppService {
    /** A null filter lists every installed application. */
    List<Application> listApplications(ApplicationFilter filter);

    /** Throws NotFoundException for an application that is not installed. */
    File getAppUnzipDir(String id, String version);
}
