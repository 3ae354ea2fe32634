/*
 * Drives the staff REST endpoints under /rest/system/staff through MockMvc, using a fresh fixture
 * of two departments, a role and two staff for each test. Every JSON request goes through call,
 * which picks the acting user with the X-Login-Name header and parses the UTF-8 body, so outcomes
 * are read from the code and data fields rather than the HTTP status. After each call the tests
 * check side effects directly: rows in sys_staff and related tables through jdbc, the token
 * blacklist set and the resource owners hash in redis, and the Kryo cache entry under STAFF: plus
 * login name. Tests that change deptStaffOrder on the shared ConfigItem bean set it back to 1 in a
 * finally block, so later tests see the default order.
 */
package com.bellerex.pp.core.staff;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.poi.excel.ExcelUtil;

import com.bellerex.core.config.item.domain.ConfigItem;
import com.bellerex.pp.PpTestBase;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class StaffRESTControllerTest extends PpTestBase {
    private static final String URL = "/rest/system/staff";
    /**
     * Stored digest of the default password; create and reset are expected to write exactly this
     * value.
     */
    private static final String DEFAULT_PASSWORD_MD5 = "e14fcd72fc01736928c70c08a0328de5";
    /**
     * Redis set of staff ids whose tokens are blacklisted; disabling or deleting a staff adds the
     * id, and an update that keeps the staff enabled removes it.
     */
    private static final String BLACK_LIST = "TOKEN:STAFF_BLACK_LIST";
    /**
     * RSA public key that encrypt uses to wrap passwords for putPwd, which takes them encrypted
     * rather than in plain text.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCwzFkHgcNjCCTDw1PIWE6vmy3Q"
            + "32W90p3u87TRgTTrVzYns1i7Swspu8yEkl+zhortSByB4/5xMlvdNdBCdsMfVi2W"
            + "9JztDQm1Nd2JeOMOK10RnSGb8gBkEjlQf0wRDkf4vwaKIbSzBILia3BTrk+Lt7iO+AwyzCvRlyc9pFgGTQIDAQAB";

    @Autowired
    private ConfigItem configItem;
    @Autowired
    private ObjectMapper objectMapper;
    /**
     * Same template as the startup cache check; its values are field maps, which is why cached
     * returns a Map.
     */
    @Resource(name = "KryoRedisTemplate")
    private RedisTemplate<Object, Object> staffCache;

    /**
     * Ids of the fixture rows, set again before each test by departmentsWithStaff.
     */
    private String research;
    private String frontEnd;
    private String manager;
    private String zhang;
    private String li;

    /**
     * research sits under the root department and frontEnd under research; zhang is a direct
     * member of research with the manager role, li is in frontEnd with no role. Subtree queries
     * therefore find both, direct-member queries only zhang.
     */
    @BeforeEach
    void departmentsWithStaff() {
        research = department(ROOT_DEPT_ID, "研发部").getId();
        frontEnd = department(research, "前端组").getId();
        manager = role(research, "经理").getId();
        zhang = staff(research, "zhangsan", "张三", manager).getId();
        li = staff(frontEnd, "lisi", "李四").getId();
    }

    /**
     * The response status is not checked here, so a failure shows up only through the code field
     * of the parsed body; reading it as UTF-8 keeps the Chinese names intact.
     */
    private DocumentContext call(String loginName, MockHttpServletRequestBuilder request) throws Exception {
        return JsonPath.parse(mvc.perform(request.header("X-Login-Name", loginName)).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Serializes the body with the autowired ObjectMapper and marks the request as JSON.
     */
    private MockHttpServletRequestBuilder withJson(MockHttpServletRequestBuilder request, Map<String, Object> body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
    }

    /**
     * Returns null when no entry exists for that login name, which the tests use to show a key was
     * dropped.
     */
    private Map<String, Object> cached(String loginName) {
        return (Map<String, Object>) staffCache.opsForValue().get("STAFF:" + loginName);
    }

    private List<String> strings(String sql, Object... args) {
        return jdbc.queryForList(sql, String.class, args);
    }

    /**
     * Counter of staff per department in sys_department_state; create and delete are expected to
     * move it by one. queryForObject throws if the department has no state row.
     */
    private int childStaffNum(String departmentId) {
        return jdbc.queryForObject("select childStaffNum from sys_department_state where departmentId=?", Integer.class, departmentId);
    }

    /**
     * Only the public key is given, and the result is Base64, the form in which putPwd's two
     * password parameters are sent.
     */
    private static String encrypt(String text) {
        return new RSA(null, PUBLIC_KEY).encryptBase64(text, KeyType.PublicKey);
    }

    @Test
    void pageOfADepartmentSubtreeBySearchConditionAndOrder() throws Exception {
        // total 2 shows the page covers research and its frontEnd subdepartment, not only direct
        // members.
        DocumentContext page = call("admin", get(URL).param("departmentId", research));
        assertThat(page.read("$.data.total", Integer.class)).isEqualTo(2);
        // zhang comes first by default: staff created earlier get the lower orderCode, since each
        // new staff takes the current maximum plus one.
        assertThat(page.read("$.data.data[*].id", List.class)).containsExactly(zhang, li);
        assertThat(page.read("$.data.data[0].roles[*].name", List.class)).containsExactly("经理");
        assertThat(call("admin", get(URL).param("departmentId", research).param("orderCondition", "s.orderCode desc"))
                .read("$.data.data[*].id", List.class)).containsExactly(li, zhang);
        // searchCondition is a JSON array of field, operator and value; a like on s.name with 三
        // matches only 张三.
        assertThat(call("admin", get(URL).param("departmentId", research)
                .param("searchCondition", "[{\"searchPro\":\"s.name\",\"operator\":\"like\",\"value\":\"三\"}]"))
                .read("$.data.data[*].id", List.class)).containsExactly(zhang);
        // With an empty departmentId the list is limited to what the caller is granted; lisi is
        // granted only frontEnd, so only lisi's own record comes back.
        assertThat(call("lisi", get(URL).param("departmentId", "")).read("$.data.data[*].id", List.class)).containsExactly(li);
    }

    @Test
    void staffOfADepartmentLeavesOutItsSubDepartments() throws Exception {
        // Only direct members of research are listed, so li in frontEnd is left out.
        assertThat(call("admin", get(URL + "/list/" + research)).read("$.data[*].id", List.class)).containsExactly(zhang);
    }

    @Test
    void oneStaffWithRoles() throws Exception {
        DocumentContext staff = call("admin", get(URL + "/" + zhang));
        assertThat(staff.read("$.data.loginName", String.class)).isEqualTo("zhangsan");
        assertThat(staff.read("$.data.roles[*].name", List.class)).containsExactly("经理");
    }

    @Test
    void updateReplacesRolesMovesTheDepartmentGrantBlackListsAndRenamesTheCacheEntry() throws Exception {
        String lead = role(research, "组长").getId();
        // One update changes the login name, moves zhang to frontEnd, disables the account with
        // deleted 1 and replaces the manager role with lead.
        assertThat(call("admin", withJson(put(URL), Map.of("id", zhang, "loginName", "zhangsan2", "departmentId", frontEnd,
                "deleted", 1, "roleIds", List.of(lead)))).read("$.data.loginName", String.class)).isEqualTo("zhangsan2");
        assertThat(jdbc.queryForMap("select loginName, departmentId, deleted from sys_staff where id=?", zhang))
                .containsEntry("loginName", "zhangsan2").containsEntry("departmentId", frontEnd).containsEntry("deleted", 1);
        assertThat(strings("select roleId from sys_staffrole where staffId=?", zhang)).containsExactly(lead);
        // The department grant follows the staff to the new department instead of a second grant
        // row being added.
        assertThat(strings("select deptId from sys_department_permission where staffId=?", zhang)).containsExactly(frontEnd);
        assertThat(redis.opsForSet().isMember(BLACK_LIST, zhang)).isTrue();
        // The old cache key is removed and the entry is stored under the new login name; the field
        // is read here as departmentid, in lower case.
        assertThat(staffCache.hasKey("STAFF:zhangsan")).isFalse();
        assertThat(cached("zhangsan2")).containsEntry("departmentid", frontEnd).containsEntry("roleIds", List.of(lead));
    }

    @Test
    void updateWithoutRolesClearsThemAndTakesAnEnabledStaffOffTheBlackList() throws Exception {
        // Seeding the blacklist first lets the test show that an update keeping deleted at 0
        // removes the id.
        redis.opsForSet().add(BLACK_LIST, zhang);
        // The body has no roleIds key at all, which the update treats as an empty role list.
        assertThat(call("admin", withJson(put(URL), Map.of("id", zhang, "loginName", "zhangsan", "departmentId", research,
                "deleted", 0))).read("$.code", Integer.class)).isEqualTo(200);
        assertThat(strings("select roleId from sys_staffrole where staffId=?", zhang)).isEmpty();
        assertThat(strings("select deptId from sys_department_permission where staffId=?", zhang)).containsExactly(research);
        assertThat(redis.opsForSet().isMember(BLACK_LIST, zhang)).isFalse();
        // The cached entry keeps roleIds as an empty list rather than dropping the field.
        assertThat(cached("zhangsan")).containsEntry("roleIds", List.of());
    }

    @Test
    void createAndUpdateAreRefusedForADeletedDepartment() throws Exception {
        // Marks the target department deleted directly in the table, bypassing the department
        // service.
        jdbc.update("update sys_department set deleted=1 where id=?", frontEnd);
        // The refusal shows as code 500 in the body; the following query shows no row was written
        // for wangwu.
        assertThat(call("admin", withJson(post(URL), Map.of("loginName", "wangwu", "name", "王五", "departmentId", frontEnd)))
                .read("$.code", Integer.class)).isEqualTo(500);
        assertThat(strings("select id from sys_staff where loginName='wangwu'")).isEmpty();
        assertThat(call("admin", withJson(put(URL), Map.of("id", zhang, "loginName", "zhangsan", "departmentId", frontEnd,
                "deleted", 0))).read("$.code", Integer.class)).isEqualTo(500);
        // The failed update leaves zhang in research.
        assertThat(strings("select departmentId from sys_staff where id=?", zhang)).containsExactly(research);
    }

    @Test
    void sortNumbersStaffInTheGivenOrderAndIgnoresMissingIds() throws Exception {
        // The leading comma yields an empty id, which is skipped; li then gets order 1 and zhang
        // order 2.
        assertThat(call("admin", put(URL + "/sort").param("ids", "," + li + "," + zhang)).read("$.code", Integer.class)).isEqualTo(200);
        // order by id=? sorts false before true, so li's row comes first and zhang's last, which
        // ties 1 to li and 2 to zhang.
        assertThat(jdbc.queryForList("select orderCode from sys_staff where id in (?,?) order by id=?", Integer.class, zhang, li, zhang))
                .containsExactly(1, 2);
        // With no ids parameter at all the call still reports success.
        assertThat(call("admin", put(URL + "/sort")).read("$.code", Integer.class)).isEqualTo(200);
    }

    @Test
    void createStoresStaffWithDefaultPasswordNextOrderGrantCounterAppendRolesAndCacheEntry() throws Exception {
        // Read before the post so the new staff's order can be checked as maximum plus one, for
        // example a maximum of 5 gives 6.
        int maxOrder = jdbc.queryForObject("select max(orderCode) from sys_staff", Integer.class);
        int staffNum = childStaffNum(research);
        // No password is sent; the stored one must be the default.
        String id = call("admin", withJson(post(URL), Map.of("loginName", "wangwu", "name", "王五", "departmentId", research,
                "roleIds", List.of(manager)))).read("$.data.id");
        assertThat(jdbc.queryForMap("select password, orderCode from sys_staff where id=?", id))
                .containsEntry("password", DEFAULT_PASSWORD_MD5).containsEntry("orderCode", maxOrder + 1);
        assertThat(strings("select deptId from sys_department_permission where staffId=?", id)).containsExactly(research);
        assertThat(childStaffNum(research)).isEqualTo(staffNum + 1);
        // Exactly one sys_staffappend row is created for the new staff.
        assertThat(strings("select staffId from sys_staffappend where staffId=?", id)).hasSize(1);
        assertThat(strings("select roleId from sys_staffrole where staffId=?", id)).containsExactly(manager);
        assertThat(cached("wangwu")).containsEntry("id", id).containsEntry("roleIds", List.of(manager));
        // departmentIds holds the staff's department and its ancestors, here research and the
        // root, in no fixed order.
        assertThat((Iterable<String>) cached("wangwu").get("departmentIds")).containsExactlyInAnyOrder(research, ROOT_DEPT_ID);
    }

    @Test
    void deleteSoftDeletesRenamesCountsRevokesGrantsBlackListsAndDropsTheCacheEntry() throws Exception {
        // Seeds a REST resource, a grant of it to zhang and an owners hash entry listing STAFF_
        // plus zhang's id, so the delete has a grant and an owner entry to clear.
        jdbc.update("insert into sys_rest_resource (id, resourceId, path, requestType, servicePath) values ('rest1', 'res1', '/staff', 'GET', 'pp')");
        jdbc.update("insert into sys_resource_permission (id, ownerId, ownerType, resourceId) values ('perm1', ?, 0, 'res1')", zhang);
        redis.opsForHash().put("AUTH:RESOURCE_OWNERS_MAP", "[GET]/pp/staff", "[\"STAFF_" + zhang + "\"]");
        int staffNum = childStaffNum(research);
        // ck_ids carries the ids to delete.
        assertThat(call("admin", delete(URL).param("ck_ids", zhang)).read("$.code", Integer.class)).isEqualTo(200);
        // The delete is soft: the row stays with deleted 1 and a ? appended to the login name, so
        // the name can be taken again.
        assertThat(jdbc.queryForMap("select loginName, deleted from sys_staff where id=?", zhang))
                .containsEntry("loginName", "zhangsan?").containsEntry("deleted", 1);
        assertThat(childStaffNum(research)).isEqualTo(staffNum - 1);
        assertThat(strings("select id from sys_resource_permission where ownerId=?", zhang)).isEmpty();
        // The owners entry is rewritten as an empty JSON array rather than removed.
        assertThat(redis.opsForHash().get("AUTH:RESOURCE_OWNERS_MAP", "[GET]/pp/staff")).isEqualTo("[]");
        assertThat(redis.opsForSet().isMember(BLACK_LIST, zhang)).isTrue();
        assertThat(staffCache.hasKey("STAFF:zhangsan")).isFalse();
    }

    @Test
    void deleteIsRefusedForOneselfAndRenamesPastAnEarlierDeletedNamesake() throws Exception {
        // admin trying to delete admin gets code 500, and the record stays undeleted under its
        // login name.
        assertThat(call("admin", delete(URL).param("ck_ids", ADMIN_ID)).read("$.code", Integer.class)).isEqualTo(500);
        assertThat(strings("select loginName from sys_staff where id=? and deleted=0", ADMIN_ID)).containsExactly("admin");
        call("admin", delete(URL).param("ck_ids", zhang));
        // A new staff can take the freed name zhangsan.
        String again = staff(research, "zhangsan", "张三").getId();
        call("admin", delete(URL).param("ck_ids", again));
        // The earlier deleted row already holds zhangsan?, so deleting the second zhangsan appends
        // one more ? to keep the names distinct.
        assertThat(strings("select loginName from sys_staff where id=?", again)).containsExactly("zhangsan??");
    }

    @Test
    void lazyTreeRootsAreTopDepartmentsForTheAdministratorAndGrantedOnesForOthers() throws Exception {
        // For admin the roots are top-level departments; the filter picks the root department and
        // checks that it is marked as having children.
        assertThat(call("admin", get(URL + "/lazy_tree")).read("$.data[?(@.id=='" + ROOT_DEPT_ID + "')].isParent", List.class))
                .containsExactly(true);
        DocumentContext granted = call("lisi", get(URL + "/lazy_tree"));
        // lisi gets only the granted frontEnd as a root, with node type dept.
        assertThat(granted.read("$.data[*].id", List.class)).containsExactly(frontEnd);
        assertThat(granted.read("$.data[0].nodetype", String.class)).isEqualTo("dept");
    }

    @Test
    void lazyTreeChildrenPutStaffBeforeOrAfterDepartmentsUpToTheLevelLimit() throws Exception {
        DocumentContext children = call("admin", get(URL + "/lazy_tree").param("id", research));
        // With deptStaffOrder 1 staff come before subdepartments: zhang first, then frontEnd,
        // which has li beneath it.
        assertThat(children.read("$.data[*].id", List.class)).containsExactly(zhang, frontEnd);
        assertThat(children.read("$.data[*].isParent", List.class)).containsExactly(false, true);
        // levelNum 2 leaves frontEnd without expandable children; levelNum 1 leaves out the
        // subdepartments and returns only staff.
        assertThat(call("admin", get(URL + "/lazy_tree").param("id", research).param("levelNum", "2"))
                .read("$.data[*].isParent", List.class)).containsExactly(false, false);
        assertThat(call("admin", get(URL + "/lazy_tree").param("id", research).param("levelNum", "1"))
                .read("$.data[*].id", List.class)).containsExactly(zhang);
        // deptStaffOrder 0 puts departments before staff.
        ReflectionTestUtils.setField(configItem, "deptStaffOrder", 0);
        try {
            assertThat(call("admin", get(URL + "/lazy_tree").param("id", research)).read("$.data[*].id", List.class))
                    .containsExactly(frontEnd, zhang);
        } finally {
            ReflectionTestUtils.setField(configItem, "deptStaffOrder", 1);
        }
    }

    @Test
    void searchTreeGivesMatchingStaffWithTheirDepartmentsWithinAccessibleOnes() throws Exception {
        DocumentContext found = call("admin", get(URL + "/search_tree").param("serachStr", "四"));
        // The matching staff comes first, followed by li's department and all its ancestors up to
        // the root.
        assertThat(found.read("$.data[0].id", String.class)).isEqualTo(li);
        assertThat(found.read("$.data[1:].id", List.class)).containsExactlyInAnyOrder(frontEnd, research, ROOT_DEPT_ID);
        // lisi may only see frontEnd, so 张三 in research is not found and the result is empty.
        assertThat(call("lisi", get(URL + "/search_tree").param("serachStr", "三")).read("$.data", List.class)).isEmpty();
        ReflectionTestUtils.setField(configItem, "deptStaffOrder", 0);
        try {
            // With departments first, li moves behind the three departments to index 3.
            assertThat(call("admin", get(URL + "/search_tree").param("serachStr", "四")).read("$.data[3].id", String.class)).isEqualTo(li);
        } finally {
            ReflectionTestUtils.setField(configItem, "deptStaffOrder", 1);
        }
    }

    @Test
    void loginNameIsUniqueUnlessTakenByAnotherStaff() throws Exception {
        String path = URL + "/uniquenessLoginName";
        // true means the name is free: zhangsan is free only when the id passed is zhangsan's own,
        // and an unused name is always free.
        assertThat(call("admin", get(path).param("loginName", "zhangsan")).read("$.data", Boolean.class)).isFalse();
        assertThat(call("admin", get(path).param("loginName", "zhangsan").param("id", zhang)).read("$.data", Boolean.class)).isTrue();
        assertThat(call("admin", get(path).param("loginName", "zhangsan").param("id", li)).read("$.data", Boolean.class)).isFalse();
        assertThat(call("admin", get(path).param("loginName", "wangwu")).read("$.data", Boolean.class)).isTrue();
    }

    @Test
    void allStaffOfADepartmentAndItsSubDepartments() throws Exception {
        String path = URL + "/getAllStaffByDepartmentId";
        // Unlike /list, this includes staff of subdepartments.
        assertThat(call("admin", get(path).param("departmentId", research)).read("$.data[*].id", List.class))
                .containsExactlyInAnyOrder(zhang, li);
        assertThat(call("admin", get(path).param("departmentId", frontEnd)).read("$.data[*].id", List.class)).containsExactly(li);
    }

    @Test
    void changeOwnPasswordTakesRsaEncodedPasswords() throws Exception {
        // Setting the must-change flag lets the test show that a successful change clears it.
        jdbc.update("update sys_staff set isModifyPassword=1 where id=?", zhang);
        assertThat(call("zhangsan", put(URL + "/putPwd").param("prePassword", encrypt("123456")).param("password", encrypt("newSecret1")))
                .read("$.code", Integer.class)).isEqualTo(200);
        // The stored password is the MD5 of the new plain text, so the expected value is computed
        // the same way.
        String md5 = SecureUtil.md5("newSecret1");
        assertThat(jdbc.queryForMap("select password, isModifyPassword from sys_staff where id=?", zhang))
                .containsEntry("password", md5).containsEntry("isModifyPassword", false);
        // The cache entry is refreshed with the new digest.
        assertThat(cached("zhangsan")).containsEntry("password", md5);
    }

    @Test
    void changeOwnPasswordRefusesTheSamePasswordAndAWrongOldOne() throws Exception {
        // Reusing the current password gives code 1001, a wrong old password gives 401, and in
        // both cases the stored digest stays the default.
        assertThat(call("zhangsan", put(URL + "/putPwd").param("prePassword", encrypt("123456")).param("password", encrypt("123456")))
                .read("$.code", Integer.class)).isEqualTo(1001);
        assertThat(call("zhangsan", put(URL + "/putPwd").param("prePassword", encrypt("wrong1")).param("password", encrypt("newSecret1")))
                .read("$.code", Integer.class)).isEqualTo(401);
        assertThat(strings("select password from sys_staff where id=?", zhang)).containsExactly(DEFAULT_PASSWORD_MD5);
    }

    @Test
    void resetPasswordGivesTheDefaultPassword() throws Exception {
        // Changes the password through the service first so the reset has something to undo.
        staffService.putPwd(zhang, "newSecret1");
        assertThat(call("admin", put(URL + "/reset_pw/" + zhang)).read("$.code", Integer.class)).isEqualTo(200);
        assertThat(strings("select password from sys_staff where id=?", zhang)).containsExactly(DEFAULT_PASSWORD_MD5);
        assertThat(cached("zhangsan")).containsEntry("password", DEFAULT_PASSWORD_MD5);
    }

    @Test
    void staffOfOneDepartmentWithItsPath() throws Exception {
        DocumentContext list = call("admin", get(URL + "/getStaffByDept").param("departmentId", frontEnd));
        assertThat(list.read("$.data[*].id", List.class)).containsExactly(li);
        // departmentName holds the full path from the root, joined by ->.
        assertThat(list.read("$.data[0].departmentName", String.class)).isEqualTo("总部->研发部->前端组");
    }

    @Test
    void exportExcelOfPickedStaffOrElseOfTheSearchCondition() throws Exception {
        // Called on mvc directly because the body is an Excel file, not JSON.
        MockHttpServletResponse picked = mvc.perform(post(URL + "/export_excel").header("X-Login-Name", "admin")
                .param("ck_ids", li + "," + zhang)).andReturn().getResponse();
        // The file name is 用户_ plus today's date as yyyyMMdd and .xls, URL-encoded in UTF-8, after
        // the prefix attach.
        assertThat(picked.getHeader("Content-Disposition")).isEqualTo("attach; filename="
                + URLEncoder.encode("用户_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".xls", "UTF-8"));
        // The sheet is read back as rows of cells, with the header in row 0.
        List<List<Object>> rows = ExcelUtil.getReader(new ByteArrayInputStream(picked.getContentAsByteArray())).read();
        assertThat(rows.get(0)).containsExactly("姓名", "登录名", "状态", "部门名称");
        // Rows come zhang then li, not in the order given in ck_ids; only the first three columns
        // are compared.
        assertThat(rows.subList(1, rows.size())).extracting(row -> row.subList(0, 3))
                .containsExactly(List.of("张三", "zhangsan", "正常"), List.of("李四", "lisi", "正常"));
        // Without ck_ids the export selects staff by the searchCondition, here a like on name with
        // 四.
        MockHttpServletResponse searched = mvc.perform(post(URL + "/export_excel").header("X-Login-Name", "admin")
                .param("searchCondition", "[{\"searchPro\":\"name\",\"operator\":\"like\",\"value\":\"四\"}]")).andReturn().getResponse();
        // Column 1 is the login name, so the header followed by lisi shows only li matched.
        assertThat(ExcelUtil.getReader(new ByteArrayInputStream(searched.getContentAsByteArray())).read())
                .extracting(row -> row.get(1)).containsExactly("登录名", "lisi");
    }
}
