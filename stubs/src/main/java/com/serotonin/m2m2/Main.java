/* Stand-in for the host platform (stubs/: no registry serves it). The host's start: settings from system
 * properties ma.port, ma.home, ma.db.url and ma.db.script; the database, the licence provider's GUID, the module's
 * web folder, its definitions and Lifecycle, and Jetty on localhost serving servlets, URL mappings, files, JSP and
 * the menu page at "/". */
package com.serotonin.m2m2;

import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.module.LifecycleDefinition;
import com.serotonin.m2m2.module.ModuleElementDefinition;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.module.UrlMappingDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.provider.Providers;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.servlet.View;

public class Main {
    static final String MODULE_PATH = "/modules/dglux/";

    public static void main(String[] args) throws Exception {
        start().join();
    }

    public static Server start() throws Exception {
        Common.MA_HOME = new File(System.getProperty("ma.home", "target/ma-home")).getAbsolutePath();
        Common.databaseProxy = new DatabaseProxy(System.getProperty("ma.db.url", "jdbc:h2:mem:ma;DB_CLOSE_DELAY=-1"));
        Common.databaseProxy.initialize(System.getProperty("ma.db.script"));
        String guid = UUID.randomUUID().toString();
        Providers.add(ICoreLicense.class, () -> guid);

        File web = new File(Common.MA_HOME, "web");
        install(Paths.get("web"), web.toPath().resolve(MODULE_PATH.substring(1) + "web"));

        WebAppContext context = new WebAppContext(web.getPath(), "/");
        context.setAttribute("org.eclipse.jetty.containerInitializers",
                List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new ServletContainerInitializersStarter(context), true);
        context.getSessionHandler().setSessionTrackingModes(Set.of(SessionTrackingMode.COOKIE));
        List<UrlMappingDefinition> mappings = new ArrayList<>();
        for (ModuleElementDefinition definition : findDefinitions()) {
            if (definition instanceof LifecycleDefinition)
                ((LifecycleDefinition) definition).initialize();
            else if (definition instanceof ServletDefinition) {
                ServletDefinition servlet = (ServletDefinition) definition;
                context.addServlet(new ServletHolder(servlet.getServlet()), servlet.getUriPattern());
            }
            else if (definition instanceof UrlMappingDefinition) {
                UrlMappingDefinition mapping = (UrlMappingDefinition) definition;
                mappings.add(mapping);
                context.addServlet(new ServletHolder(new UrlMappingServlet(mapping)), mapping.getUrlPath());
            }
        }
        context.addServlet(new ServletHolder(new MenuServlet(mappings)), "");

        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("ma.port", 8080)));
        server.setHandler(context);
        server.start();
        return server;
    }

    /** Copies the module's web folder into the host's. */
    private static void install(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Every concrete definition among the classes in the class path's folders. */
    private static List<ModuleElementDefinition> findDefinitions() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<ModuleElementDefinition> definitions = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(""))) {
            if (!"file".equals(url.getProtocol()))
                continue;
            Path root = Paths.get(url.toURI());
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                    Class<?> type;
                    try {
                        type = Class.forName(name.substring(0, name.length() - 6), false, loader);
                    }
                    catch (LinkageError | ClassNotFoundException e) {
                        continue;
                    }
                    if (ModuleElementDefinition.class.isAssignableFrom(type) && !type.isInterface()
                            && !Modifier.isAbstract(type.getModifiers()))
                        definitions.add((ModuleElementDefinition) type.getDeclaredConstructor().newInstance());
                }
            }
        }
        return definitions;
    }

    /** Runs a URL mapping's handler, then renders its view, or else its JSP with the model as request attributes. */
    static class UrlMappingServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final transient UrlMappingDefinition mapping;

        UrlMappingServlet(UrlMappingDefinition mapping) {
            this.mapping = mapping;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            Map<String, Object> model = new HashMap<>();
            try {
                View view = mapping.getHandler().handleRequest(request, response, model);
                if (view != null)
                    view.render(model, request, response);
                else if (mapping.getJspPath() != null) {
                    model.forEach(request::setAttribute);
                    request.getRequestDispatcher(MODULE_PATH + mapping.getJspPath()).forward(request, response);
                }
            }
            catch (ServletException | IOException | RuntimeException e) {
                throw e;
            }
            catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    /** The menu page: each mapping with a menu key that the user may see. */
    static class MenuServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final transient List<UrlMappingDefinition> mappings;

        MenuServlet(List<UrlMappingDefinition> mappings) {
            this.mappings = mappings;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            User user = Common.getUser(request);
            Translations translations = Translations.getTranslations(request.getLocale());
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.print("<!DOCTYPE html><html><body><ul>");
            for (UrlMappingDefinition mapping : mappings) {
                if (mapping.getMenuKey() == null || !mapping.isVisible(request, response)
                        || mapping.getPermission() == UrlMappingDefinition.Permission.USER && user == null)
                    continue;
                String target = mapping.getTarget() == null ? "" : " target=\"" + mapping.getTarget() + "\"";
                out.print("<li><a href=\"" + mapping.getUrlPath() + "\"" + target + "><img src=\"" + MODULE_PATH
                        + mapping.getMenuImage() + "\" alt=\"\"/>" + translations.translate(mapping.getMenuKey())
                        + "</a></li>");
            }
            out.print("</ul></body></html>");
        }
    }
}
