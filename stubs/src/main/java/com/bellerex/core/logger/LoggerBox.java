// Stand-in for the maker's framework class of the same name: the exception and business logs, over SLF4J.
package com.bellerex.core.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerBox {
    public static final ExceptionLogger EXCEPTION_LOGGER = new ExceptionLogger();
    public static final BusinessLogger BUSINESS_LOGGER = new BusinessLogger();

    public static class ExceptionLogger {
        private final Logger logger = LoggerFactory.getLogger("EXCEPTION");

        public void record(String msg, Throwable throwable) {
            logger.error(msg, throwable);
        }
    }

    public static class BusinessLogger {
        private final Logger logger = LoggerFactory.getLogger("BUSINESS");

        public void record(String code, String msg) {
            logger.info("[{}] {}", code, msg);
        }
    }
}
