package com.bellerex.pp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts pp. The scan takes in com.bellerex, where the framework's beans stand beside the program's.
 */
@SpringBootApplication(scanBasePackages = "com.bellerex")
public class PpApplication {
    public static void main(String[] args) {
        SpringApplication.run(PpApplication.class, args);
    }
}
