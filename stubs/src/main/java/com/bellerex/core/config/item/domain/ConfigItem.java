// Stand-in for the maker's framework class of the same name: settings read from the configuration.
package com.bellerex.core.config.item.domain;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Getter
public class ConfigItem {
    /** Password of new staff and of a reset. */
    @Value("${pp.default-pw}")
    private String defaultPw;
    /** 1: staff before departments in trees, 0: after. */
    @Value("${pp.dept-staff-order}")
    private Integer deptStaffOrder;
    /** "true": every staff is cached in Redis at start. */
    @Value("${pp.redis-staff-init-flag}")
    private String redis_staff_init_flag;
}
