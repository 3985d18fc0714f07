package com.taldenex.devspore.swagger.extension.example;

import com.taldenex.devspore.swagger.extension.Annotation;
import com.taldenex.devspore.swagger.extension.MethodAnnotationHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        return new Docket(DocumentationType.SWAGGER_2);
    }

    /**
     * Generated code of the user API's write methods should check the caller's role.
     */
    @Bean
    public MethodAnnotationHandler methodAnnotationHandler() {
        return (handlerMethod, requestMappingInfo) -> {
            if (!handlerMethod.getBeanType().equals(UserController.class)
                || !handlerMethod.getMethod().getName().startsWith("create")) {
                return new ArrayList<>();
            }
            return Collections.singletonList(new Annotation("@PreAuthorize(\"hasRole('admin')\")",
                Collections.singletonList("org.springframework.security.access.prepost.PreAuthorize;")));
        };
    }

    /**
     * A page of items.
     */
    public static class Page<T> {
        private List<T> items;

        private T first;

        private long total;

        public List<T> getItems() {
            return items;
        }

        public void setItems(List<T> items) {
            this.items = items;
        }

        public T getFirst() {
            return first;
        }

        public void setFirst(T first) {
            this.first = first;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }
    }

    public static class User {
        private String id;

        private String name;

        public User() {
        }

        public User(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
