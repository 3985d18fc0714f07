/*
 * Example Spring Boot app that the swagger extension tests start. It serves a springfox Swagger 2
 * document of UserController and reads the extension settings from its property file. Its
 * MethodAnnotationHandler bean picks the handler methods whose generated code gets an extra
 * annotation. Page and User are the models; Page is generic, so the document shows how generic
 * types are described.
 */
package com.taldenex.devspore.swagger.extension.example;

import com.taldenex.devspore.swagger.extension.Annotation;
import com.taldenex.devspore.swagger.extension.MethodAnnotationHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

/**
 * A small Spring Boot app with springfox and the swagger extension; its document is served at
 * /v2/api-docs.
 */
@SpringBootApplication
@PropertySource("classpath:example/swagger-example.properties")
public class SwaggerExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(SwaggerExampleApplication.class, args);
    }

    @Bean
    public Docket docket() {
        // A Docket with no selectors documents every handler in the context, including the /error
        // operations that the distinct-method test counts.
        return new Docket(DocumentationType.SWAGGER_2);
    }

    /**
     * Generated code of the user API's write methods should check the caller's role.
     */
    @Bean
    public MethodAnnotationHandler methodAnnotationHandler() {
        return (handlerMethod, requestMappingInfo) -> {
            // Only UserController methods whose names begin with "create" match, which in this
            // controller is createUser alone. So POST /users gets the annotation and GET
            // /users/{id} gets none, as the test checks.
            if (!handlerMethod.getBeanType().equals(UserController.class)
                || !handlerMethod.getMethod().getName().startsWith("create")) {
                // An empty list, not null, means the method gets no annotations.
                return new ArrayList<>();
            }
            return Collections.singletonList(new Annotation("@PreAuthorize(\"hasRole('admin')\")",
                Collections.singletonList("org.springframework.security.access.prepost.PreAuthorize;")));
        };
    }

    /**
     * A page of items.
     */
    @Data
    public static class Page<T> {
        /**
         * The three fields give a list of the type parameter, a bare type parameter and a plain
         * long; the test expects the first two as x-type List<T> and T.
         */
        private List<T> items;

        private T first;

        private long total;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class User {
        private String id;

        private String name;
    }
}
