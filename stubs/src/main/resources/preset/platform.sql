-- Stand-in for the ERP platform (not the real platform): its preset rows, see README.
merge into t_sec_user (fid, fnumber, fname) key (fid) values (100001, 'administrator', '管理员');
