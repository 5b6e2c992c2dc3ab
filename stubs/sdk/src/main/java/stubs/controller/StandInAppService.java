// Stand-in for the controller's application service, which cannot be had here: it lists the
// installed applications and gives each one an unzip directory under a base folder.
package stubs.controller;

import com.hp.api.NotFoundException;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationFilter;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInAppService implements AppService {
    private final File baseDir;
    private final List<Application> installed = new CopyOnWriteArrayList<>();

    public StandInAppService(File baseDir) {
        this.baseDir = baseDir;
    }

    public void install(String id, String version) {
        installed.add(new Application(id, version));
    }

    @Override
    public List<Application> listApplications(ApplicationFilter filter) {
        return List.copyOf(installed);
    }

    @Override
    public File getAppUnzipDir(String id, String version) {
        if (!installed.contains(new Application(id, version))) {
            throw new NotFoundException("no application " + id + " " + version);
        }
        File dir = new File(baseDir, id + "-" + version);
        dir.mkdirs();
        return dir;
    }
}
