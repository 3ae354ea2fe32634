/*
 * Tests the OAuth client service against the database and the client black-list set in Redis. Each
 * test creates clients through the post helper and then checks raw sys_oauth_client rows, resource
 * link rows and set membership. Through put, deleted 0 keeps a client active, while 1 and 2 put
 * its name on the black list.
 */
package com.bellerex.pp.core.client.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

import com.bellerex.pp.PpTestBase;
import com.bellerex.pp.core.client.domain.ClientDetail;
import com.bellerex.pp.core.client.domain.ResourceServer;
import com.bellerex.util.view.Page;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ClientDetailServiceTest extends PpTestBase {
    /**
     * RSA public key used to encrypt a new secret; the service ends up storing the MD5 of the
     * plain text, so it recovers that text from the Base64 cipher.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCwzFkHgcNjCCTDw1PIWE6vmy3Q"
            + "32W90p3u87TRgTTrVzYns1i7Swspu8yEkl+zhortSByB4/5xMlvdNdBCdsMfVi2W9JztDQm1Nd2JeOMOK10RnSGb8gBkEjlQf0wRDkf4vwaKIbSzBILia3BTrk+Lt7iO"
            + "+AwyzCvRlyc9pFgGTQIDAQAB";
    /**
     * Must equal the client key used by TokenService.
     */
    private static final String BLACK_LIST = "TOKEN:CLIENT_BLACK_LIST";
    @Autowired
    private ClientDetailService service;

    @BeforeEach
    void resourceServers() {
        // The only resource-server ids that resourceId strings in these tests can link to.
        jdbc.update("insert into sys_oauth_resource (id) values ('pt_rs1'), ('pt_rs2'), ('pt_rs3')");
    }

    @Test
    void createStoresTheMd5SecretAndResourceServersAndRefusesATakenName() {
        // With "pt_rs1,pt_rs2,none", only the two inserted servers end up linked; "none" matches
        // no row and is dropped.
        ClientDetail client = post("pt_c1", "pt_rs1,pt_rs2,none");
        Map<String, Object> row = row(client.getId());
        // The plain secret is stored as its MD5, and both staff columns take the signed-in admin's
        // id.
        assertThat(row).containsEntry("clientSecret", SecureUtil.md5("secret-pt_c1")).containsEntry("createStaffID", ADMIN_ID)
                .containsEntry("updateStaffID", ADMIN_ID).containsEntry("deleted", 0);
        assertThat(service.get(client.getId()).getResourceServerList()).extracting(ResourceServer::getId)
                .containsExactlyInAnyOrder("pt_rs1", "pt_rs2");
        // Lookup by name and plain secret hashes the secret the same way; a wrong secret yields
        // null rather than an exception.
        assertThat(service.get("pt_c1", "secret-pt_c1").getId()).isEqualTo(client.getId());
        assertThat(service.get("pt_c1", "wrong")).isNull();
        assertThatThrownBy(() -> post("pt_c1", null)).isInstanceOf(DuplicateKeyException.class);
    }

    @Test
    void pageSearchesUndeletedClients() {
        post("pt_c1", null);
        post("pt_c2", null);
        // The soft-deleted pt_c3 still matches the like filter but is left out.
        service.delete(new String[]{post("pt_c3", null).getId()});
        post("other", null);
        Page page = new Page();
        // Only pt_c1 and pt_c2 match; sorted by name descending they run pt_c2, pt_c1, so page 2
        // of size 1 holds pt_c1 while total counts both.
        page.searchCondition = "[{\"searchPro\":\"clientName\",\"operator\":\"like\",\"value\":\"pt_c\"}]";
        page.orderCondition = "clientName desc";
        page.page = 2;
        page.pageSize = 1;
        service.get(page);
        assertThat(page.total).isEqualTo(2);
        assertThat((List<ClientDetail>) page.data).extracting(ClientDetail::getClientName).containsExactly("pt_c1");
    }

    @Test
    void updateChangesOnlyAMarkedSecretReplacesResourceServersAndKeepsTheBlackList() {
        ClientDetail client = post("pt_c1", "pt_rs1");
        ClientDetail unmarked = form(client.getId(), "pt_c1", 0);
        // The form carries back the stored hash, and without the clientSecret_mark parameter the
        // row keeps the MD5 of the original secret.
        unmarked.setClientSecret(service.get(client.getId()).getClientSecret());
        service.put(unmarked);
        assertThat(row(client.getId())).containsEntry("clientSecret", SecureUtil.md5("secret-pt_c1"));
        ((MockHttpServletRequest) ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest())
                .addParameter("clientSecret_mark", "update");
        // From here the request carries clientSecret_mark=update, so the form's secret counts as
        // new: it arrives RSA-encrypted in Base64 and is stored as the MD5 of the decrypted text.
        ClientDetail form = form(client.getId(), "pt_c1b", 1);
        form.setClientSecret(new RSA(null, PUBLIC_KEY).encryptBase64("new-secret", KeyType.PublicKey));
        form.setResourceId("pt_rs2,pt_rs3");
        service.put(form);
        // Setting deleted to 1 in the form puts the new name, not the old one, on the black list;
        // wrongNum reads 0 after the update.
        assertThat(row(client.getId())).containsEntry("clientName", "pt_c1b").containsEntry("clientSecret", SecureUtil.md5("new-secret"))
                .containsEntry("deleted", 1).containsEntry("wrongNum", 0).containsEntry("company", "company-pt_c1b");
        assertThat(resourceServersOf(client)).containsExactlyInAnyOrder("pt_rs2", "pt_rs3");
        assertThat(redis.opsForSet().isMember(BLACK_LIST, "pt_c1b")).isTrue();
        // The mark is still set, but this form has no secret and the stored one stays; its null
        // resourceId clears every link, and deleted 0 takes the name off the black list.
        service.put(form(client.getId(), "pt_c1b", 0));
        assertThat(row(client.getId())).containsEntry("clientSecret", SecureUtil.md5("new-secret")).containsEntry("deleted", 0);
        assertThat(resourceServersOf(client)).isEmpty();
        assertThat(redis.opsForSet().isMember(BLACK_LIST, "pt_c1b")).isFalse();
    }

    @Test
    void updateOfALockedClientTrustsItsPasswordFailuresAndATakenNameIsRefused() {
        ClientDetail client = post("pt_c1", null);
        ClientDetail taken = post("pt_c2", null);
        jdbc.update("insert into sys_oauth_client_log (id, clientId, type, iftrust) values ('pt_l0', ?, 0, 0), ('pt_l1', ?, 1, 0)",
                client.getId(), client.getId());
        // Of the two log rows only the type 0 one changes: locking with deleted 2 leaves both
        // untrusted, and reactivating with deleted 0 marks it trusted.
        service.put(form(client.getId(), "pt_c1", 2));
        assertThat(jdbc.queryForList("select iftrust from sys_oauth_client_log order by id", Boolean.class)).containsExactly(false, false);
        assertThat(row(client.getId())).containsEntry("deleted", 2);
        assertThat(redis.opsForSet().isMember(BLACK_LIST, "pt_c1")).isTrue();
        service.put(form(client.getId(), "pt_c1", 0));
        assertThat(jdbc.queryForList("select iftrust from sys_oauth_client_log order by id", Boolean.class)).containsExactly(true, false);
        assertThat(row(client.getId())).containsEntry("deleted", 0);
        // Renaming another client to a taken name is refused by the database.
        assertThatThrownBy(() -> service.put(form(taken.getId(), "pt_c1", 0))).isInstanceOf(DuplicateKeyException.class);
    }

    @Test
    void secretChangeStateAndUnlock() {
        ClientDetail client = post("pt_c1", null);
        // Changes the secret by client name, hashing it as post does, and leaves other columns
        // such as company as they were.
        service.putPwd("pt_c1", "changed");
        assertThat(row(client.getId())).containsEntry("clientSecret", SecureUtil.md5("changed")).containsEntry("company", "company-pt_c1");
        // The form carries only deleted=2; the target id is passed separately.
        service.updateState(form(null, null, 2), client.getId());
        assertThat(row(client.getId())).containsEntry("deleted", 2);
        jdbc.update("insert into sys_oauth_client_log (id, clientId, type, iftrust) values ('pt_l0', ?, 0, 0), ('pt_l1', ?, 1, 0)",
                client.getId(), client.getId());
        // Unlock sets deleted back to 0 and trusts the type 0 log row, as reactivating through put
        // does.
        service.unlock(client.getId());
        assertThat(row(client.getId())).containsEntry("deleted", 0);
        assertThat(jdbc.queryForList("select iftrust from sys_oauth_client_log order by id", Boolean.class)).containsExactly(true, false);
    }

    @Test
    void deleteIsSoftDropsResourceServersAndBlackLists() {
        ClientDetail client = post("pt_c1", "pt_rs1");
        // Deletion is soft: the row stays with deleted=1, its server links go and its name joins
        // the black list.
        assertThat(service.delete(new String[]{client.getId()})).isTrue();
        assertThat(row(client.getId())).containsEntry("deleted", 1);
        assertThat(resourceServersOf(client)).isEmpty();
        assertThat(redis.opsForSet().isMember(BLACK_LIST, "pt_c1")).isTrue();
    }

    private ClientDetail post(String name, String resourceIds) {
        ClientDetail client = new ClientDetail();
        client.setClientName(name);
        client.setClientSecret("secret-" + name);
        client.setCompany("company-" + name);
        client.setResourceId(resourceIds);
        return service.post(client);
    }

    /**
     * Update form with no secret and no resourceId, so a put with it clears the client's resource
     * servers.
     */
    private ClientDetail form(String id, String name, int deleted) {
        ClientDetail form = new ClientDetail();
        form.setId(id);
        form.setClientName(name);
        form.setCompany("company-" + name);
        form.setDeleted(deleted);
        return form;
    }

    private Map<String, Object> row(String id) {
        return jdbc.queryForMap("select * from sys_oauth_client where id=?", id);
    }

    private List<String> resourceServersOf(ClientDetail client) {
        return jdbc.queryForList("select resourceId from sys_oauth_client_resource where clientId=?", String.class, client.getId());
    }
}
