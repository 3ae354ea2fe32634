-- Tables of pp (MariaDB/MySQL). Columns are named as the code names them (camelCase).
-- Spring runs this file at every start, so every statement must be safe to run again.

create table if not exists sys_department (
    id varchar(32) not null,
    name varchar(100),
    type varchar(8),
    jCh varchar(100),
    description varchar(500),
    parentId varchar(32),
    parentIds varchar(2000),
    parentNames varchar(2000),
    levelNum int not null default 0,
    deleted int not null default 0,
    orderCode int not null default 0,
    insertTime varchar(19),
    updateTime varchar(19),
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_department_state (
    departmentId varchar(32) not null,
    childDeptNum int not null default 0,
    childStaffNum int not null default 0,
    childRoleNum int not null default 0,
    primary key (departmentId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_depappend (
    departmentId varchar(32) not null,
    primary key (departmentId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_staff (
    id varchar(32) not null,
    loginName varchar(100) not null,
    name varchar(100),
    password varchar(32),
    mobile varchar(100),
    email varchar(100),
    phone varchar(100),
    head varchar(255),
    sexCode varchar(32),
    dutyId varchar(64),
    departmentId varchar(32) not null,
    departmentName varchar(100),
    updatepwdtime varchar(19),
    isModifyPassword tinyint(1) not null default 0,
    deleted int not null default 0,
    orderCode int not null default 0,
    insertTime varchar(19),
    updateTime varchar(19),
    deletedState varchar(8) as (case when deleted=0 then '正常' else '禁用' end) virtual,
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_staffappend (
    staffId varchar(32) not null,
    primary key (staffId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_role (
    id varchar(32) not null,
    name varchar(100),
    departmentId varchar(32),
    deleted int not null default 0,
    orderCode int not null default 0,
    insertTime varchar(19),
    updateTime varchar(19),
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_roleappend (
    roleId varchar(32) not null,
    primary key (roleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_staffrole (
    id varchar(32) not null,
    staffId varchar(32) not null,
    roleId varchar(32) not null,
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_department_permission (
    id varchar(32) not null,
    staffId varchar(32) not null,
    deptId varchar(32) not null,
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_resource (
    id varchar(32) not null,
    pid varchar(32) default '0',
    name varchar(100),
    description varchar(500),
    type int,
    menuTypeId varchar(32),
    path varchar(255),
    requestType varchar(16),
    icon varchar(255),
    serviceName varchar(100),
    servicePath varchar(255),
    component varchar(255),
    layout varchar(100),
    shFShow tinyint(1) not null default 0,
    orderCode int not null default 0,
    createTime varchar(19),
    updateTime varchar(19),
    createStaffID varchar(32),
    updateStaffID varchar(32),
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_rest_resource (
    id varchar(32) not null,
    resourceId varchar(32) not null,
    name varchar(100),
    path varchar(255) not null default '',
    requestType varchar(16) not null default '',
    servicePath varchar(255) not null default '',
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_resource_menu_type (
    id varchar(32) not null,
    orderCode int not null default 0,
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_resource_permission (
    id varchar(32) not null,
    ownerId varchar(32) not null,
    ownerType int not null,
    resourceId varchar(32) not null,
    resourceType int not null default 0,
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_permission_filtration (
    id varchar(32) not null,
    staffId varchar(32) not null,
    resourceId varchar(32) not null,
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_oauth_client (
    id varchar(32) not null,
    clientName varchar(100),
    clientSecret varchar(32),
    company varchar(100),
    contacts varchar(100),
    mobile varchar(100),
    description varchar(500),
    blackList varchar(1000),
    writeList varchar(1000),
    mac varchar(100),
    privateKey text,
    wrongNum int not null default 0,
    createStaffID varchar(32),
    updateStaffID varchar(32),
    deleted int not null default 0,
    orderCode int not null default 0,
    insertTime varchar(19),
    updateTime varchar(19),
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_oauth_client_resource (
    id varchar(32) not null,
    clientId varchar(32) not null,
    resourceId varchar(32) not null,
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_oauth_resource (
    id varchar(32) not null,
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_oauth_client_permission (
    id varchar(32) not null,
    resourceId varchar(32),
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

create table if not exists sys_oauth_client_log (
    id varchar(32) not null,
    clientId varchar(32),
    type int,
    iftrust tinyint(1) not null default 0,
    primary key (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
