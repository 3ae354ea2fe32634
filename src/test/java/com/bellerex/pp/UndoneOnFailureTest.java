package com.bellerex.pp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.bellerex.pp.permission.service.ResourcePermissionService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * A call that fails or is refused partway leaves none of its earlier writes behind. These run outside the
 * test transaction, so each service call commits or rolls back on its own; each test removes its rows.
 */
@Transactional(propagation = Propagation.NOT_SUPPORTED)
class UndoneOnFailureTest extends PpTestBase {
    @Autowired
    private ResourcePermissionService resourcePermissionService;

    @Test
    void aRefusedDeleteOfSeveralRolesDeletesNoneOfThem() {
        jdbc.update("insert into sys_role (id, name, departmentId) values ('pt_free', '空组', 'pt_dept'), ('pt_held', '有人组', 'pt_dept')");
        jdbc.update("insert into sys_staffrole (id, staffId, roleId) values ('pt_sr', ?, 'pt_held')", ADMIN_ID);
        try {
            assertThat(roleService.delete(new String[]{"pt_free", "pt_held"})).isFalse();
            assertThat(jdbc.queryForObject("select deleted from sys_role where id='pt_free'", Integer.class)).isZero();
        } finally {
            jdbc.update("delete from sys_role where id in ('pt_free', 'pt_held')");
            jdbc.update("delete from sys_staffrole where id='pt_sr'");
        }
    }

    @Test
    void aMenuGrantSaveThatFailsKeepsTheOwnersGrants() {
        // The owner is no staff, so describing it for the log fails after the old grants are deleted.
        jdbc.update("insert into sys_resource_permission (id, ownerId, ownerType, resourceId, resourceType) values ('pt_p', 'pt_owner', 0, 'pt_r', 0)");
        try {
            assertThatThrownBy(() -> resourcePermissionService.saveOwnerResourcePermissions("pt_owner", 0, new String[]{"pt_r2"}))
                    .isInstanceOf(NullPointerException.class);
            assertThat(jdbc.queryForList("select resourceId from sys_resource_permission where ownerId='pt_owner'", String.class))
                    .containsExactly("pt_r");
        } finally {
            jdbc.update("delete from sys_resource_permission where ownerId='pt_owner'");
        }
    }
}
