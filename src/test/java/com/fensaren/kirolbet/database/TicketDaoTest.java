package com.fensaren.kirolbet.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketDaoTest {

    @Test
    public void storedTicketIsListedAsValidUntilDeleted() {
        TicketDao.open(RuntimeEnvironment.getApplication());
        TicketDao dao = TicketDao.getInstance(null);
        SQLiteStatement insert = dao.getStatement(
                "INSERT INTO boletos (codBoleto, idBoleto, estadoBoleto, fechaCaducidadBoleto) VALUES (?, ?, ?, ?)",
                RuntimeEnvironment.getApplication());
        insert.bindString(1, "AB12");
        insert.bindLong(2, 7);
        insert.bindLong(3, 2);
        insert.bindLong(4, 100);
        insert.executeInsert();

        Cursor valid = dao.getValidTickets();
        assertEquals(1, valid.getCount());
        valid.moveToFirst();
        assertEquals("AB12", valid.getString(valid.getColumnIndexOrThrow("codBoleto")));
        valid.close();

        dao.deleteTickets("7");
        Cursor after = dao.getValidTickets();
        assertEquals(0, after.getCount());
        after.close();
    }
}
