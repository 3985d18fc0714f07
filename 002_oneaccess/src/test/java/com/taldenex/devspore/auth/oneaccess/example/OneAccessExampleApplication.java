/*
 * Example app that the OneAccess tests start. @EnableDevSporeAuthOneAccess turns on token
 * checking. /hello answers with the authenticated principal and the values that the token store
 * holds for the current request, while /public/{name} reads none of them.
 */
package com.taldenex.devspore.auth.oneaccess.example;

import com.taldenex.devspore.auth.oneaccess.authentication.OneAccessTokenStore;
import com.taldenex.devspore.auth.oneaccess.configuration.EnableDevSporeAuthOneAccess;

import java.security.Principal;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * A small Spring Boot 3 app whose requests carry OneAccess tokens in X-Auth-Token; its properties
 * point at the OneAccess stand-in on 127.0.0.1:18090.
 */
@SpringBootApplication
@EnableDevSporeAuthOneAccess
@PropertySource("classpath:example/oneaccess-example.properties")
@RestController
public class OneAccessExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(OneAccessExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public String hello(Principal principal) {
        // In the tests, principal.getName() gives the token's subject, such as alice. userName and
        // id come from OneAccessTokenStore's static getters.
        return "hello " + principal.getName() + " (userName=" + OneAccessTokenStore.getUserName() + ", id="
            + OneAccessTokenStore.getId() + ")";
    }

    @GetMapping("/public/{name}")
    public String open(@PathVariable("name") String name) {
        // Echoes the path segment; the tests reach it without a token as /public/docs.
        return "public " + name;
    }
}
