package com.daltetra.gh;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.server.WebConfig;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.config.AopConfigUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Controller;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Builds the Spring contexts of the program.
 */
public class GHSpring {
    public static final String[] SCANNED_PACKAGES = {"com.daltetra.gh", "com.daltetra.dip"};

    /**
     * The storage and services, without the web layer: controllers, aspects and web
     * configurations are left out. Beans are proxied by class, since callers inject DAOs and
     * services by their class as well as by their interface. The extra classes, if any, are
     * registered as beans too.
     */
    public static AnnotationConfigApplicationContext doCLISetupWithDB(Class<?>... extraComponentClasses) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The auto-proxy creator must be registered before refresh, or beans are created
        // unproxied.
        AopConfigUtils.registerAutoProxyCreatorIfNecessary(context);
        // Class proxies keep each bean an instance of its own class, so injection by class still
        // matches.
        AopConfigUtils.forceAutoProxyCreatorToUseClassProxying(context);
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        scanner.addExcludeFilter(new AnnotationTypeFilter(Controller.class));
        scanner.addExcludeFilter(new AnnotationTypeFilter(Aspect.class));
        scanner.addExcludeFilter(new AnnotationTypeFilter(EnableWebMvc.class));
        scanner.scan(SCANNED_PACKAGES);
        // Callers reach beans through SpringUtils.getBean right after this returns, so it must be
        // a bean of this context.
        context.register(SpringUtils.class);
        // Spring's register rejects an empty array of classes, so it is called only when some were
        // passed.
        if (extraComponentClasses.length > 0) {
            context.register(extraComponentClasses);
        }
        // Refreshed only after every scan and registration. The caller owns the returned context.
        context.refresh();
        return context;
    }

    /**
     * The server's context, refreshed by the DispatcherServlet: every component, controllers and aspects
     * included (so CallTracingAspect wraps each @RequestMapping), with the MVC setup of WebConfig.
     */
    public static AnnotationConfigWebApplicationContext webContext() {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(WebConfig.class);
        context.scan(SCANNED_PACKAGES);
        // Not refreshed here, so more configuration can still be added before the servlet
        // refreshes it.
        return context;
    }
}
