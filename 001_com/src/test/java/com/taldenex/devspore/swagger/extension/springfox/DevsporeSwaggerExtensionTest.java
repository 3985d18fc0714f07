/*
 * Tests of the springfox extension that start the example app with extra properties, fetch its
 * Swagger 2 JSON and assert the x- extension fields. apiDocs adds server.port=0 to the given
 * properties, runs the app, reads the port the server chose, and closes the context before any
 * assertion runs on the parsed tree. texts flattens a JSON array into strings. Each test starts
 * its own app, so settings never leak from one test to the next.
 */
package com.taldenex.devspore.swagger.extension.springfox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldenex.devspore.swagger.extension.example.SwaggerExampleApplication;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Starts the example app with the given properties and reads its Swagger 2 document.
 */
class DevsporeSwaggerExtensionTest {

    private static JsonNode apiDocs(String... properties) throws Exception {
        List<String> all = new ArrayList<>(List.of(properties));
        // Port 0 lets the server pick a free port, and local.server.port then holds the one it
        // chose.
        all.add("server.port=0");
        // try-with-resources closes the app once the document is read; the returned JsonNode is
        // plain data and outlives the context.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(SwaggerExampleApplication.class)
            .properties(all.toArray(new String[0])).run()) {
            String port = context.getEnvironment().getProperty("local.server.port");
            return new ObjectMapper().readTree(new URL("http://127.0.0.1:" + port + "/v2/api-docs"));
        }
    }

    private static List<String> texts(JsonNode array) {
        List<String> values = new ArrayList<>();
        // A missing node has no elements, so an absent field gives an empty list instead of an
        // error.
        array.forEach(node -> values.add(node.asText()));
        return values;
    }

    @Test
    void documentCarriesTheExtensions() throws Exception {
        JsonNode doc = apiDocs();
        // Compared with equals, so the order of the coordinates matters as well as their values.
        assertEquals(List.of("com.example:user-api-model:1.0.0", "com.example:user-api-common:1.2.0"),
            texts(doc.path("x-pom-gav")));
        // Only the user-controller tag is checked; if no such tag exists, the loop asserts
        // nothing.
        doc.path("tags").forEach(tag -> {
            if ("user-controller".equals(tag.path("name").asText())) {
                assertEquals("User", tag.path("x-api-group").asText());
            }
        });

        // springfox names the definition of Page<User> with guillemets, as Page«User». With the
        // extension on, the response schema below refers to a shared Page definition instead.
        JsonNode page = doc.path("definitions").path("Page«User»");
        assertEquals("Page", page.path("x-generic-class").asText());
        // The generic definition records its raw class, the List import, the type parameter T and
        // the unbound types of its properties.
        assertEquals(List.of("java.util.List;"), texts(page.path("x-imports")));
        assertEquals("T", page.path("x-generic").asText());
        assertEquals("T", page.path("properties").path("first").path("x-type").asText());
        assertEquals("List<T>", page.path("properties").path("items").path("x-type").asText());

        for (String path : List.of("/users", "/users/search")) {
            JsonNode list = doc.path("paths").path(path).path("get");
            assertEquals("Page<User>", list.path("x-returnType").asText());
            // Sorting makes the check independent of the order of the imports. Both imports use
            // the model package, as DefaultModelImportHandler builds them when a package is set.
            assertEquals(List.of("com.example.user.model.Page;", "com.example.user.model.User;"),
                texts(list.path("x-imports")).stream().sorted().toList());
            assertEquals("#/definitions/Page", list.path("responses").path("200").path("schema").path("$ref").asText());
            // No x-return-generic-class is expected for these operations.
            assertTrue(list.path("x-return-generic-class").isMissingNode());
        }

        JsonNode create = doc.path("paths").path("/users").path("post");
        assertEquals(List.of("@PreAuthorize(\"hasRole('admin')\")"), texts(create.path("x-method-annotations")));
        assertEquals(List.of("org.springframework.security.access.prepost.PreAuthorize;"),
            texts(create.path("x-imports")));
        // A method that the handler does not match gets no x-method-annotations field at all, not
        // an empty array.
        assertTrue(doc.path("paths").path("/users/{id}").path("get").path("x-method-annotations").isMissingNode());
    }

    @Test
    void distinctMethodReadsEachHandlersOperationsOnce() throws Exception {
        JsonNode doc = apiDocs("devspore.swagger-extension.distinct-method=true");
        // With distinct-method on, /error lists 7 operations and /users exactly its GET and POST,
        // each once.
        assertEquals(7, doc.path("paths").path("/error").size());
        assertEquals(2, doc.path("paths").path("/users").size());
        assertEquals("Page<User>", doc.path("paths").path("/users").path("get").path("x-returnType").asText());
    }

    @Test
    void oasTagsReceiveTheGroup() throws Exception {
        // spring.main.sources adds the nested OrderApiController, whose tag comes from the OpenAPI
        // 3 @Tag annotation and not from springfox's own naming.
        JsonNode doc = apiDocs("spring.main.sources=" + OrderApiController.class.getName());
        List<String> groups = new ArrayList<>();
        doc.path("tags").forEach(tag -> {
            if ("orders".equals(tag.path("name").asText())) {
                groups.add(tag.path("x-api-group").asText());
            }
        });
        // Exactly one tag named orders, with group Order.
        assertEquals(List.of("Order"), groups);
    }

    @RestController
    @Tag(name = "orders")
    static class OrderApiController {

        @GetMapping("/orders")
        public String listOrders() {
            return "[]";
        }
    }

    @Test
    void disabledExtensionLeavesEveryExtensionOut() throws Exception {
        JsonNode doc = apiDocs("devspore.swagger-extension.springfox.enable=false");
        // With the extension off, no JSON key starting with x- appears anywhere. Page<User> also
        // keeps springfox's own definition name.
        assertFalse(doc.toString().contains("\"x-"));
        assertEquals("#/definitions/Page«User»",
            doc.path("paths").path("/users").path("get").path("responses").path("200").path("schema").path("$ref")
                .asText());
    }

    @Test
    void modelV3OffKeepsSpringfoxModelMapping() throws Exception {
        // With use-model-v3 off, springfox's model mapping stays: the definition keeps its items
        // property and gets no x-generic-class, while operations still get x-returnType.
        JsonNode doc = apiDocs("springfox.documentation.swagger.v2.use-model-v3=false");
        JsonNode page = doc.path("definitions").path("Page«User»");
        assertTrue(page.path("properties").has("items"));
        assertTrue(page.path("x-generic-class").isMissingNode());
        assertEquals("Page<User>", doc.path("paths").path("/users").path("get").path("x-returnType").asText());
    }
}
