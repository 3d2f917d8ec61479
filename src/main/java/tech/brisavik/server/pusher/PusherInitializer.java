package tech.brisavik.server.pusher;

import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

import tech.brisavik.server.pusher.configuration.AppConfig;

/**
 * Starts the pusher in a servlet container: one dispatcher servlet on "/" with AppConfig's context.
 */
public class PusherInitializer extends AbstractAnnotationConfigDispatcherServletInitializer {

    @Override
    protected Class<?>[] getRootConfigClasses() {
        // With null no root context is created, so every bean, controllers included, lives in the
        // servlet context built from AppConfig.
        return null;
    }

    @Override
    protected Class<?>[] getServletConfigClasses() {
        return new Class<?>[]{AppConfig.class};
    }

    @Override
    protected String[] getServletMappings() {
        return new String[]{"/"};
    }
}
