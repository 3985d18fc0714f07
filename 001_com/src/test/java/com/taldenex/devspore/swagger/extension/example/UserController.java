/*
 * REST controller whose four handlers give the example document its test cases: a generic
 * Page<User> return, the same wrapped in ResponseEntity, a path variable, and a create method that
 * the example's annotation handler matches by name.
 */
package com.taldenex.devspore.swagger.extension.example;

import com.taldenex.devspore.swagger.extension.example.SwaggerExampleApplication.Page;
import com.taldenex.devspore.swagger.extension.example.SwaggerExampleApplication.User;

import java.util.Arrays;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserController {

    @GetMapping("/users")
    public Page<User> listUsers() {
        Page<User> page = new Page<>();
        // Two users, so first is the user with id "1" and total is 2.
        page.setItems(Arrays.asList(new User("1", "ann"), new User("2", "bob")));
        page.setFirst(page.getItems().get(0));
        page.setTotal(2);
        return page;
    }

    @GetMapping("/users/search")
    public ResponseEntity<Page<User>> searchUsers() {
        // Wrapping the same page in ResponseEntity lets the test check that both GET paths still
        // report Page<User> as their return type.
        return ResponseEntity.ok(listUsers());
    }

    @GetMapping("/users/{id}")
    public User getUser(@PathVariable String id) {
        return new User(id, "ann");
    }

    @PostMapping("/users")
    public User createUser(@RequestBody User user) {
        // Echoes the body; the "create" prefix of its name is what gives it the PreAuthorize
        // annotation.
        return user;
    }
}
