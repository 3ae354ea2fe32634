/*
 * Manages OAuth client records in sys_oauth_client and their links to resource servers in
 * sys_oauth_client_resource, using the baseDao inherited from BaseService. Listing, lookup by id
 * and lookup by name and secret read clients. post and put write a client and then rebuild its
 * resource links from a comma-separated id string, and delete soft-deletes. The deleted column
 * also serves as a state flag: put and delete add the client name to the token service blacklist
 * when it is nonzero, and put calls unlock when the stored value is 2.
 */
package com.bellerex.pp.core.client.service;

import com.bellerex.core.KeyPair.KeyPairFactory;
import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.mybatis.util.AuthInfoUtil;
import com.bellerex.pp.core.client.domain.ClientDetail;
import com.bellerex.pp.core.client.domain.ClientResourceServer;
import com.bellerex.pp.core.client.domain.ResourceServer;
import com.bellerex.pp.core.staff.domain.Staff;
import com.bellerex.pp.security.service.TokenService;
import com.bellerex.util.core.AuthenticationType;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.security.ISecurity;
import com.bellerex.util.security.MD5Util;
import com.bellerex.util.utils.CurrentInfo;
import com.bellerex.util.utils.MapToEntity;
import com.bellerex.util.view.Page;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ClientDetailService extends BaseService {

    /**
     * initialWhereStr: 查询初始化where
     * initialOrderStr: 查询初始化order
     */
    private String initialWhereStr = "deleted <>1";
    private String initialOrderStr = " deleted asc , updateTime desc";
    @Autowired
    private TokenService tokenService;
    @Autowired
    private KeyPairFactory keyPairFactory;

    @Transactional(readOnly = true)
    public Page get(Page page) {
        // The caller's search condition is merged with initialWhereStr into one WHERE clause with
        // bound params, and the result is written back onto page so the count and page queries
        // share it.
        WhereStatementWrapper whereWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr);
        page.searchCondition = whereWrapper.getStatement();
        Object[] param = whereWrapper.getParams();
        page.total = baseDao.getCountBySql("select count(*) from sys_oauth_client" + page.searchCondition, param);
        // The data page is fetched only when the count is nonzero; with a zero count, page.data
        // keeps whatever value it had on entry.
        if (page.total > 0) {
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
            List<Map<String, Object>> list =
                    baseDao.pageBySql2Map("select * from sys_oauth_client" + page.searchCondition + page.orderCondition, page.page, page.pageSize, param);
            page.data = MapToEntity.listMapToEntity(list, ClientDetail.class);
        }
        return page;
    }

    @Transactional(readOnly = true)
    public ClientDetail get(String id) {
        ClientDetail clientDetail = baseDao.get(ClientDetail.class, id);
        // Each link row leads to one more ResourceServer lookup, so a client with N links costs
        // N+1 queries beyond the client read.
        List<Map<String, Object>> resourceMapList = baseDao.findBySql2Map(true,
                "select * from sys_oauth_client_resource where ClientId =? ", clientDetail.getId());
        List<ResourceServer> resourceList = new ArrayList<ResourceServer>();
        for (Map<String, Object> resourceMap : resourceMapList) {
            ResourceServer resource = baseDao.get(ResourceServer.class, resourceMap.get("resourceid") + "");
            resourceList.add(resource);
        }
        clientDetail.setResourceServerList(resourceList);
        return clientDetail;
    }


    @Transactional(readOnly = true)
    public ClientDetail get(String clientName, String clientSecret) {
        // The plain secret is hashed here with the same encryption call post uses to store it, so
        // the comparison happens in SQL on the hash; the first matching row is returned, or null
        // if none match.
        ISecurity iSecurity = new MD5Util();
        List list = MapToEntity.listMapToEntity(baseDao.findBySql2Map("select * from sys_oauth_client where clientName=? and clientSecret=?", clientName, iSecurity.encryption(clientSecret)), ClientDetail.class);
        if (!CollectionUtils.isEmpty(list)) {
            return (ClientDetail) list.get(0);
        }
        return null;
    }

    @Transactional
    public ClientDetail put(ClientDetail clientDetail) {
        // Labeled block: a name already used by another id breaks out to the DuplicateKeyException
        // at the end; otherwise the block returns normally.
        uniqueName:
        {
            if (baseDao.getCountBySql("select count(*) from  sys_oauth_client where clientName=? and id<>? ", clientDetail.getClientName(), clientDetail.getId()) > 0) {
                break uniqueName;
            }
            // Editable fields are copied onto the stored entity rather than saving the submitted
            // one, so fields not copied here, such as insert time and creator, keep their stored
            // values.
            ClientDetail storedClient = baseDao.get(ClientDetail.class, clientDetail.getId());
            Integer storedState = storedClient.getDeleted();
            storedClient.setClientName(clientDetail.getClientName());
            storedClient.setCompany(clientDetail.getCompany());
            storedClient.setContacts(clientDetail.getContacts());
            storedClient.setMobile(clientDetail.getMobile());
            storedClient.setDescription(clientDetail.getDescription());
            storedClient.setDeleted(clientDetail.getDeleted());
            storedClient.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            storedClient.setBlackList(clientDetail.getBlackList());
            storedClient.setWriteList(clientDetail.getWriteList());
            storedClient.setMac(clientDetail.getMac());
            storedClient.setPrivateKey(clientDetail.getPrivateKey());
            // A missing wrong-attempt count is reset to zero instead of being saved as null.
            if (clientDetail.getWrongNum() == null) {
                storedClient.setWrongNum(BigDecimal.ZERO);
            } else {
                storedClient.setWrongNum(clientDetail.getWrongNum());
            }
            // When the stored state was 2, unlock marks the client's password-exception log rows
            // trusted and writes deleted=0 directly; the update below then stores whatever deleted
            // value was submitted.
            if (storedState == 2) {
                unlock(storedClient.getId());
            }
            storedClient.setDeleted(clientDetail.getDeleted());
            storedClient.setUpdateStaffID(AuthInfoUtil.getStaff().getId());
            // The secret changes only when the request flag clientSecret_mark equals "update" and
            // a non-empty secret was sent; the value is first decoded by keyPairFactory and then
            // hashed with MD5Util.getCrypt.
            if ("update".equals(CurrentInfo.getRequest().getParameter("clientSecret_mark"))){
                if(StringUtil.isNotEmpty(clientDetail.getClientSecret())){
                    String pwd = keyPairFactory.keyPairDecode(clientDetail.getClientSecret());
                    storedClient.setClientSecret(MD5Util.getCrypt(pwd));
                }
            }
            // Any nonzero state adds the client name to the token blacklist, and zero removes it.
            if (clientDetail.getDeleted() != 0) {
                tokenService.putClientToBlackList(storedClient.getClientName());
            }else {
                tokenService.removeClientBlackList(storedClient.getClientName());
            }
            baseDao.update(storedClient);

            String resourcesString = clientDetail.getResourceId();
            // All existing links are deleted before new ones are inserted, so the submitted id
            // list fully replaces the old set.
            baseDao.execNoResultSql("delete from sys_oauth_client_resource where ClientId=?", new Object[]{clientDetail.getId()});

            String resourceSql;
            String sql = "select * from sys_oauth_resource where id in (";
            String[] sqlParam;
            // One placeholder is added per id: "a,b,c" gives "in (?,?,?)" after the trailing comma
            // is trimmed. With no ids, a single empty literal keeps the IN list valid and no
            // params are bound.
            if (StringUtil.isNotEmpty(resourcesString)) {
                sqlParam = resourcesString.split(",");
                for (String id : sqlParam) {
                    sql = sql + "?" + ",";
                }
                resourceSql = sql.substring(0, sql.length() - 1);
            } else {
                sqlParam = new String[]{};
                resourceSql = sql + "''";
            }
            resourceSql = resourceSql + ")";
            // Only ids that are found in sys_oauth_resource get a link row; ids not found there
            // are skipped without error.
            List<ResourceServer> list = MapToEntity.listMapToEntity(baseDao.findBySql2Map(resourceSql, sqlParam), ResourceServer.class);
            for (ResourceServer r : list) {
                ClientResourceServer clientResourceServer = new ClientResourceServer();
                clientResourceServer.setResourceId(r.getId());
                clientResourceServer.setClientId(clientDetail.getId());
                baseDao.insert(clientResourceServer);
            }
            return storedClient;
        }
        throw new DuplicateKeyException("客户端名重复");
    }

    @Transactional
    public void putPwd(String clientName, String newPwd) {
        // The client is loaded by name and its secret is replaced with the hash of newPwd; unlike
        // put, the password is not decoded first.
        ClientDetail clientDetail = MapToEntity.mapToEntity(baseDao.getUniqueResultBySql(true, "select * from sys_oauth_client where clientName=?", clientName), ClientDetail.class);

        ISecurity iSecurity = new MD5Util();
        clientDetail.setClientSecret(iSecurity.encryption(newPwd));
        baseDao.update(clientDetail);

    }

    @Transactional
    public ClientDetail post(ClientDetail clientDetail) {
        uniqueName:
        {
            // Unlike put, this name check counts every row with that name, soft-deleted ones
            // included.
            if (baseDao.getCountBySql("select count(*) from  sys_oauth_client where clientName=?  ", clientDetail.getClientName()) > 0) {
                break uniqueName;
            }
            ISecurity iSecurity = new MD5Util();
            clientDetail.setClientSecret(iSecurity.encryption(clientDetail.getClientSecret()));
            Staff staff = AuthInfoUtil.getStaff();
            clientDetail.setCreateStaffID(staff.getId());
            clientDetail.setUpdateStaffID(staff.getId());
            String now = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            clientDetail.setInsertTime(now);
            clientDetail.setUpdateTime(now);
            // The id returned by insert is the one written to each link row.
            String id = baseDao.insert(clientDetail);

            String resourcesString = clientDetail.getResourceId();
            String resourceSql;
            String sql = "select * from sys_oauth_resource where id in (";
            String[] sqlParam;
            // Same placeholder construction as in put: one "?" per comma-separated id, or an empty
            // literal when none are given.
            if (StringUtil.isNotEmpty(resourcesString)) {
                sqlParam = resourcesString.split(",");
                for (String key : sqlParam) {
                    sql = sql + "?" + ",";
                }
                resourceSql = sql.substring(0, sql.length() - 1);
            } else {
                sqlParam = new String[]{};
                resourceSql = sql + "''";
            }
            resourceSql = resourceSql + ")";

            List<ResourceServer> list = MapToEntity.listMapToEntity(baseDao.findBySql2Map(resourceSql, sqlParam), ResourceServer.class);
            for (ResourceServer r : list) {
                ClientResourceServer clientResourceServer = new ClientResourceServer();
                clientResourceServer.setResourceId(r.getId());
                clientResourceServer.setClientId(id);
                baseDao.insert(clientResourceServer);
            }
            return clientDetail;
        }
        throw new DuplicateKeyException("客户端名重复");
    }

    @Transactional
    public boolean delete(String[] ids) {
        // Soft delete per id: sets deleted=1, removes the client's resource links and blacklists
        // its name. The method returns true after all ids are processed, and an exception rolls
        // back the whole transaction.
        for (String id : ids) {
            ClientDetail clientDetail = baseDao.get(ClientDetail.class, id);
            clientDetail.setDeleted(1);
            baseDao.update(clientDetail);

            baseDao.execNoResultSql("delete from sys_oauth_client_resource where ClientId=?", new Object[]{id});

            tokenService.putClientToBlackList(clientDetail.getClientName());

        }
        return true;
    }

    @Transactional
    public void updateState(ClientDetail clientDetail, String id) {
        // Only the deleted column is written; unlike put and delete, the token blacklist is not
        // touched.
        baseDao.execNoResultSql("update sys_oauth_client set deleted =? where id=?", new Object[]{clientDetail.getDeleted(), id});
    }

    @Transactional
    public void unlock(String id) { // 解锁时
        // Log rows are matched by the enum constant's ordinal, so reordering the
        // AuthenticationType constants would change which rows this updates.
        baseDao.execNoResultSql("update sys_oauth_client_log set iftrust=true where clientId=? and type=? ", new Object[]{id, AuthenticationType.PASSWORDEXCEPTION.ordinal()});
        baseDao.execNoResultSql("update sys_oauth_client set deleted =? where id=?", new Object[]{0, id});
    }
}
