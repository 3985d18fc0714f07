package com.taldenex.devspore.swagger.extension;

import java.util.List;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * Gives the annotations that generated code should carry on a handler method. The default gives
 * none; an application's own bean replaces it.
 */
@FunctionalInterface
public interface MethodAnnotationHandler {

    /**
     * @param handlerMethod the handler method
     * @param requestMappingInfo its request mapping
     * @return the annotations, empty for none
     */
    List<Annotation> getAnnotations(HandlerMethod handlerMethod, RequestMappingInfo requestMappingInfo);
}
