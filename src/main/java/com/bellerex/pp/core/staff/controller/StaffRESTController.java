/*
 * Exposes staff records over HTTP under rest/system/staff for paging, lookup by id or department,
 * create, update, sort, delete, department/staff trees, login-name checks, password changes and an
 * Excel export. Nearly every JSON handler hands its work to StaffService (and to DepartmentService
 * for department checks), wraps the result in R.SUCCESS, and turns any thrown exception into a
 * logged entry plus R.ERROR, so callers see a generic error rather than an exception. Create and
 * update refuse staff whose department is missing or deleted. Password input arrives encoded and
 * is decoded through KeyPairFactory before comparison or storage.
 */
package com.bellerex.pp.core.staff.controller;

import cn.hutool.core.io.IoUtil;
import cn.hutool.poi.excel.ExcelWriter;

import com.bellerex.core.KeyPair.KeyPairFactory;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.util.AuthInfoUtil;
import com.bellerex.pp.core.department.domain.Department;
import com.bellerex.pp.core.department.service.DepartmentService;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.core.staff.service.StaffService;
import com.bellerex.util.date.DateUtil;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.view.Page;
import com.bellerex.util.view.R;
import com.bellerex.util.view.RCode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("rest/system/staff")
public class StaffRESTController {
    /**
     * Does the real work behind every endpoint; the controller only gathers request data and
     * shapes the reply.
     */
    @Autowired
    private StaffService staffService;
    /**
     * Decodes the encoded password parameters in putPwd; no other handler uses it.
     */
    @Autowired
    private KeyPairFactory keyPairFactory;

    /**
     * Used for the department existence check in put/post and for the list of departments the
     * current user may access in searchTree.
     */
    @Resource
    public DepartmentService departmentService;



    /**
     * 取得人员分页数据
     * @param page 分页查询参数，排序参数，页码，每页条数
     * @param departmentId 部门编号
     * @return 查询json返回结果，有总条数和content内容
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.GET,name = "用户分页")
    public R get(Page page,@RequestParam("departmentId") String departmentId) {

        try
        {
            // departmentId is a required request parameter, so a request without it fails in
            // Spring's binding before this body runs and is never logged here.
            return R.SUCCESS(staffService.get(page, departmentId));

        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获取分页数据出错",e);
        }
        return R.ERROR();
    }
    /**
     * 根据部门编号加载部门人员名称
     * @param deptId 部门编号
     * @return 部门人员集合
     *
     */
    @ResponseBody
    @RequestMapping(value = "list/{deptId}", method = RequestMethod.GET,name = "根据部门编号加载部门人员名称")
    public R getListByDeptId(@PathVariable("deptId") String deptId) {
        try
        {
            // The second argument is fixed at false for this endpoint; the service decides what it
            // controls.
            return R.SUCCESS(staffService.getListByDept(deptId,false));

        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("根据部门编号加载部门人员名称出错",e);
        }
        return R.ERROR();

    }


    /**
     * 取得单条用户数据
     *
     * @param id 用户id
     * @return 成功/异常
     */
    @ResponseBody
    @RequestMapping(value = "{id}", method = RequestMethod.GET,name = "取得单条用户数据")
    public R get(@PathVariable("id") String id) {
        try
        {
            return R.SUCCESS(staffService.get(id));

        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得单条数据出错",e);
        }
        return R.ERROR();
    }

    /**
     * 用户修改
     *
     * @param staff 对应数据的用户数据对象
     * @param imgCode 对应的图片
     * @return 成功/ 异常
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.PUT,name = "用户修改")
    public R put(@RequestBody Staff staff, @RequestParam(value = "imgCode", required = false) String imgCode) {
        try
        {
            // The staff's departmentId is looked up first; a null result or a deleted flag other
            // than 0 ends the update with R.ERROR before anything is saved.
            Department byId = departmentService.getById (staff.getDepartmentId ()
            );
            //部门不存在或已删除则返回错误
            if(byId==null||byId.getDeleted ().intValue ()!=0)
                return  R.ERROR();
            if (StringUtil.isNotEmpty(imgCode)) {
                String url = URLDecoder.decode(this.getClass().getResource("/").getPath(),"UTF-8");
                // indexOf returns -1 when the class-path root has no WEB-INF/classes segment, so
                // substring throws and the catch turns the request into R.ERROR.
                url = url.substring(0, url.indexOf("WEB-INF/classes"));
            } else {
                // With no imgCode, head is set to null on the incoming object before it is passed
                // to staffService.put.
                staff.setHead(null);
            }
            return R.SUCCESS(staffService.put(staff));

        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误",e);
        }
        return R.ERROR();
    }

    /**
     * 用户排序
     *
     * @param ids 编号字符串
     * @return 成功/ 异常
     */
    @ResponseBody
    @RequestMapping(value = "/sort", method = RequestMethod.PUT,name = "用户排序")
    public R sort(@RequestParam(value = "ids", required = false) String ids) {
        try
        {
            // ids is optional, so a null string can reach the service; its format is whatever
            // staffService.sort parses.
            staffService.sort(ids);
            return R.SUCCESS();
        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户排序操作出现错误。",e);
        }
       return R.ERROR();
    }

    /**
     * 用户创建
     *
     * @param staff 用户参数对象
     * @return 是否成功 异常
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.POST,name = "用户创建")
    public R post(@RequestBody Staff staff) {
        try
        {
            // Same guard as the update path: a missing department or a deleted value other than 0
            // returns R.ERROR and nothing is created.
            Department byId = departmentService.getById (staff.getDepartmentId ());
            //部门不存在或已删除则返回错误
            if(byId==null||byId.getDeleted ().intValue ()!=0)
                return  R.ERROR();
            return R.SUCCESS(staffService.post(staff));

        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误",e);
        }
        return R.ERROR();
    }

    /**
     * 用户删除
     *
     * @param ids 删除的用户id
     * @return 成功/ 异常
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.DELETE,name = "用户删除")
    public R delete(@RequestParam(value = "ck_ids", required = false) String[] ids) {
        try
        {
            // A false result from del gives R.ERROR without a log entry, unlike a thrown
            // exception, which is logged below; ck_ids is optional, so ids may be null.
            if(staffService.del(ids)) {
                return R.SUCCESS();
            }
            return R.ERROR();

        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误",e);
        }
        return R.ERROR();
    }

    /**
     * 部门用户树
     *
     * @return 成功/ 异常
     */
    @ResponseBody
    @RequestMapping(value = "/lazy_tree", method = RequestMethod.GET,name = "部门用户树")
    public R lazyTree(HttpServletRequest request, HttpSession session) {
        try
        {
            // id, access and levelNum are read raw from the request and may each be null; they go
            // to the service unchanged.
            String id = request.getParameter("id");
            String access = request.getParameter("access");
            // The tree is built for the currently authenticated staff member, taken from the auth
            // context rather than from the request.
            Staff staff = AuthInfoUtil.getStaff ();
            // The servlet context path goes to the service alongside the tree parameters.
            String contextPath = session.getServletContext().getContextPath();
            String levelNum = request.getParameter("levelNum");
            return R.SUCCESS(staffService.lazyTree(id, access, staff, contextPath, levelNum));

        }catch (Exception e) {

            LoggerBox.EXCEPTION_LOGGER.record("用户树加载出错",e);
        }
       return R.ERROR();
    }

    /**
     * 部门用户树搜索
     *
     * @param session         会话
     * @param searchStr       搜索框内容
     * @return 成功/异常
     */
    @ResponseBody
    @RequestMapping(value = "/search_tree", method = RequestMethod.GET,name = "部门用户树搜索")
    public R searchTree(HttpSession session, @RequestParam(value = "serachStr", required = false) String searchStr) {
        try
        {
            String contextPath = session.getServletContext().getContextPath();
            Staff staff = AuthInfoUtil.getStaff ();
            // Results are gathered per accessible department and appended in that order; with no
            // accessible departments the reply is a success holding an empty list.
            List<Department> accessDeptsByUser = departmentService.getAccessDeptsByUser (
                    staff);
            // The request parameter is spelled serachStr, so clients must send that exact key for
            // the search text to arrive.
            List result = new ArrayList ();
            for (Department dept : accessDeptsByUser) {
                result.addAll (staffService.searchTree (contextPath,dept, searchStr));
            }
            return R.SUCCESS(result);
        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户树查询加载出错",e);
        }
        return R.ERROR();
    }


    /**
     * 登录名唯一性校验
     *
     * @param loginName 用户登录名
     * @return 是否唯一
     */
    @ResponseBody
    @RequestMapping(value = "uniquenessLoginName", method = RequestMethod.GET,name = "登录名唯一校验")
    public R uniquenessName(@RequestParam(value = "loginName", required = true) String loginName, @RequestParam(value = "id", required = false) String id) {
        try
        {
            // id is optional and is passed on with the login name to the uniqueness check.
            return R.SUCCESS(staffService.uniquenessLoginName(loginName, id));

        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("登录名唯一性校验出错",e);
        }
        return R.ERROR();
    }

    /**
     * 获取当前部门及其所有子部门下的用户
     */
    @ResponseBody
    @RequestMapping(value = "getAllStaffByDepartmentId", method = RequestMethod.GET,name = "获取当前部门下的所有用户(包括当前部门下所有的子部门的用户)")
    public R getAllStaffByDepartmentId(@RequestParam(value = "departmentId", required = true)  String departmentId) {

        try
        {
            return R.SUCCESS(staffService.getAllStaffByDepartmentId(departmentId));

        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获取当前部门下的所有用户(包括当前部门下所有的子部门的用户)出错",e);
        }
        return R.ERROR();
    }

    /**
     * 修改密码
     *
     * @param password    新密码
     * @param prePassword 当前密码
     */
    @ResponseBody
    @RequestMapping(value = "putPwd", method = RequestMethod.PUT)
    public R putPwd(@RequestParam(value = "password", required = true) String password, @RequestParam(value = "prePassword", required = true) String prePassword ) {
        try
        {
            // Both values are decoded before any check, so the equality test compares plain
            // passwords, not their encoded forms.
            String decodePassword = keyPairFactory.keyPairDecode(password);
            String decodePrePassword = keyPairFactory.keyPairDecode(prePassword);
            // Identical new and current passwords are refused with code 1001 before the session
            // user is consulted.
            if (!decodePassword.equals(decodePrePassword)) {
                // The user is the one in the auth context, not one named in the request; without
                // one the reply is AUTH_EXCEPTION.
                Staff staff = AuthInfoUtil.getStaff ();
                //修改密码
                if (staff != null) {
                    String loginName = staff.getLoginName();
                    // Looking the user up again by login name and the supplied current password
                    // confirms that password; a null result means it did not match and
                    // AUTH_EXCEPTION is returned without changing anything.
                    staff = staffService.get(loginName, decodePrePassword);
                    if (staff != null) {
                        // The id comes from the record just found, so the new password is stored
                        // only for the user whose current password checked out.
                        staffService.putPwd(staff.getId(), decodePassword);
                    } else {
                        return R.ERROR(RCode.AUTH_EXCEPTION);
                    }
                } else {
                    return R.ERROR(RCode.AUTH_EXCEPTION);

                }

            } else {
                return R.ERROR(1001, "新密码与原始密码相同");
            }
            return R.SUCCESS();

        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户修改密码错误",e);
        }
        return R.ERROR();
    }



    /**
     * 重置密码
     *
     * @param id 用户id
     */
    @ResponseBody
    @RequestMapping(value = "/reset_pw/{id}", method = RequestMethod.PUT)
    public R resetPassword(@PathVariable("id") String id) {

        try
        {
            // Resets by id with no check against the current user; what value is set is decided by
            // the service.
            staffService.resetPassword(id);
            return R.SUCCESS();
        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("用户重置密码错误",e);
        }
        return R.ERROR();
    }


    /**
     * 获取当前部门下的所有用户(不包括子部门)
     */
    @ResponseBody
    @RequestMapping(value = "getStaffByDept", method = RequestMethod.GET,name = "获取当前部门下的所有用户(不包括子部门)")
    public R getStaffByDept(@RequestParam(value = "departmentId", required = true) String departmentId) {
        try
        {
            // Unlike getAllStaffByDepartmentId, this asks only for staff of the given department,
            // not its sub-departments.
            return R.SUCCESS(staffService.getStaffByDept(departmentId));

        }catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获取当前部门下的所有用户(不包括子部门)出错",e);
        }
        return R.ERROR();
    }
    /**
     * 人员表导出excel功能，测试方法
     * @param response
     * @param page
     */
    @PostMapping("export_excel")
    public void excel(HttpServletResponse response, Page page)
            throws UnsupportedEncodingException
    {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("APPLICATION/OCTET-STREAM");
        // The download name is the fixed prefix plus today's date in yyyyMMdd form, so an export
        // on a day formatted as 20240105 is named with that suffix and .xls.
        String filename = "用户_" + DateUtil.format("yyyyMMdd")+".xls";
        // The name is URL-encoded so its non-ASCII characters survive in the Content-Disposition
        // header.
        filename = URLEncoder.encode(filename, "UTF-8");
        response.setHeader("Content-Disposition", "attach; filename=" + filename);
        // The workbook is built before the stream is opened; an exception here is not inside the
        // try below and propagates out of the handler.
        ExcelWriter writer = staffService.exportExcel(page);
        ServletOutputStream out = null;
        try
        {
            // Headers are set before the output stream is taken so they go out ahead of the body.
            out = response.getOutputStream();
            // The workbook is written to the servlet stream in one flush. The writer is then
            // closed to free the workbook held in memory, whether the flush worked or not.
            writer.flush(out, true);
        }
        catch (Exception e)
        {
            LoggerBox.EXCEPTION_LOGGER.record("导出8.17测试测试Excel出现错误",e);
        }
        finally
        {
            // 关闭writer，释放内存
            writer.close();
            //此处记得关闭输出Servlet流
            IoUtil.close(out);
        }

    }
}
