package com.belvenix.interfaces;

import javax.servlet.ServletContext;

/**
 * Gives scripts the Spring bean factory (application context) of a web application.  An
 * implementation is found through {@link InterfaceProvider#load InterfaceProvider.load("ISpringBeanFactory")}.
 */
public interface ISpringBeanFactory {

    /**
     * Answers the bean factory of the web application that the context belongs to.
     */
    Object getBeanFactory(ServletContext servletContext) throws Exception;
}
