package com.esri.arcgis.portal.admin;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.TomcatController;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the administration web app in an embedded Tomcat, and starts it again each
 * time it is asked to stop (TomcatController), as a service manager would.
 * Settings: system properties portal.port (default 7080) and portal.home (default ./home).
 */
public class AdminServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("portal.port", 7080);
        while (true) {
            Tomcat tomcat = start(port);
            TomcatController.awaitStopRequest();
            tomcat.stop();
            tomcat.destroy();
            ConfigStoreFactory.closeConfigStore();
        }
    }

    static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(PathFinder.getPortalHomeDir(), "tomcat").getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp("/admin", new File("src/main/webapp").getAbsolutePath());
        context.setParentClassLoader(AdminServer.class.getClassLoader());
        tomcat.start();
        return tomcat;
    }
}
