package com.belvenix.datasource;

import org.junit.Test;
import static org.junit.Assert.*;

public class ScratchH3Test {
    @Test
    public void scratch() throws Exception {
        com.belvenix.WebappServer.start();
        DataSource ds = DataSourceManager.get("shape");
        System.out.println("DS=" + ds + " fields=" + ds.getFieldNames() + " cfg=" + ds.getConfig());
        System.out.println(ds.getField("sameName"));
        DataSourceManager.free(ds);
        System.out.println("unknown=" + DataSourceManager.get("nope"));
        DataSource t = DataSourceManager.get("testSimpleCriteria");
        System.out.println("isDyn=" + DataSource.isDynamic("audit_testSimpleCriteria"));
        DataSource a = DataSourceManager.get("audit_testSimpleCriteria");
        System.out.println("audit=" + a + " " + a.getConfig());
    }
}
