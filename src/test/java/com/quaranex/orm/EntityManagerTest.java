/*
 * Exercises the EntityManager that EntityManagerFactory hands out for the Robolectric application,
 * using the app's model entities and three entity and view classes nested here. Entities are
 * created, saved and deleted through the manager, which fills in their generated key. Queries
 * chain where, or, and, orderBy and limit on Java field names, and end in load, loadSingle,
 * loadCount, update or delete. The nested classes' annotations drive the schema: column names,
 * unique and not-null constraints, a shared composite index and full-text fields. FulltextQuery
 * searches those fields and maps results either to the entity or to a view.
 */
package com.quaranex.orm;

import android.app.Application;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import com.dalnono.prontoapp.android.model.CGPGroupChatMember;
import com.dalnono.prontoapp.android.model.CGPMessage;
import com.dalnono.prontoapp.android.model.CGPXMPPExternal;
import com.quaranex.orm.annotations.Column;
import com.quaranex.orm.annotations.Entity;
import com.quaranex.orm.annotations.FulltextIndexed;
import com.quaranex.orm.annotations.Id;
import com.quaranex.orm.annotations.Index;
import com.quaranex.orm.annotations.MappedField;
import com.quaranex.orm.annotations.View;
import com.quaranex.orm.core.meta.EntityMetadata;
import com.quaranex.orm.core.meta.ViewMetadata;
import com.quaranex.orm.core.query.FulltextQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EntityManagerTest {

    private EntityManager em;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        em = EntityManagerFactory.getEntityManager(app);
        // any context of the application gets the same manager
        assertSame(em, EntityManagerFactory.getEntityManager(new ContextWrapper(app)));
    }

    /**
     * Creates a group chat member and returns what create gives back, the stored entity.
     */
    private CGPGroupChatMember member(String chat, String id, String clientId, String role) {
        CGPGroupChatMember m = new CGPGroupChatMember();
        m.setChat(chat);
        m.setId(id);
        m.setClientId(clientId);
        m.setRole(role);
        return em.create(m);
    }

    @Test
    public void messagesAreStoredListedAndDeleted() {
        CGPMessage later = new CGPMessage("bob@x.com", "me@x.com", "bob@x.com", "second");
        later.setCreated(2000);
        CGPMessage first = new CGPMessage("bob@x.com", "bob@x.com", "me@x.com", "first");
        first.setCreated(1000);
        first.setRead(true);
        em.create(later);
        em.create(first);
        em.create(new CGPMessage("ann@x.com", "ann@x.com", "me@x.com", "other"));
        // Keys grow in creation order: later was created first, so it has the smaller key.
        assertTrue(later.getPk() > 0 && first.getPk() > later.getPk());

        List<CGPMessage> list = em.createQuery(CGPMessage.class).where("chat").isEqualTo("bob@x.com").orderBy("created", "ASC").load();
        assertEquals(2, list.size());
        assertEquals("first", list.get(0).getMessage());
        assertEquals(first.getPk(), list.get(0).getPk());
        assertTrue(list.get(0).isRead());
        assertFalse(list.get(1).isRead());

        later.setPending(true);
        // The null message is saved as NULL, and isEqualTo(null) then finds that row, which a
        // plain SQL = NULL comparison never matches.
        later.setMessage(null);
        em.save(later);
        CGPMessage loaded = em.createQuery(CGPMessage.class).where("pending").isEqualTo(true).loadSingle();
        assertEquals(later.getPk(), loaded.getPk());
        assertNull(loaded.getMessage());
        assertEquals(later.getPk(), em.createQuery(CGPMessage.class).where("message").isEqualTo(null).loadSingle().getPk());

        // Deleting first leaves later and the third message, hence 2. Once no row matches,
        // loadSingle gives null.
        em.delete(first);
        assertEquals(2, em.findAll(CGPMessage.class).size());
        em.deleteAll(CGPMessage.class);
        assertTrue(em.findAll(CGPMessage.class).isEmpty());
        assertNull(em.createQuery(CGPMessage.class).where("chat").isEqualTo("bob@x.com").loadSingle());
    }

    @Test
    public void queryRules() {
        // Three members are in room@conf and one in hall@conf, and the guest has a null id.
        member("room@conf", "me@x.com", "Nick", "moderator");
        member("room@conf", "ann@x.com", "ann", "participant");
        member("room@conf", null, "guest", "visitor");
        member("hall@conf", "me@x.com", "nick2", "participant");

        // fields are Java field names: "id" is CGP_ID, not the primary key column ID; a second where means AND
        CGPGroupChatMember me = em.createQuery(CGPGroupChatMember.class).where("chat").isEqualTo("room@conf")
                .where("id").isEqualTo("me@x.com").loadSingle();
        assertEquals("Nick", me.getClientId());
        assertEquals(3, em.createQuery(CGPGroupChatMember.class).where("chat").isEqualTo("room@conf").loadCount());
        // LIKE ignores ASCII case; NOT LIKE does not take NULL; IN
        assertEquals(2, em.createQuery(CGPGroupChatMember.class).where("clientId").like("NICK%").load().size());
        assertEquals(2, em.createQuery(CGPGroupChatMember.class).where("id").notLike("%me%").or("role").isEqualTo("visitor").loadCount());
        assertEquals(1, em.createQuery(CGPGroupChatMember.class).where("id").notLike("%me%").loadCount());
        // participant matches ann and nick2, and visitor matches the guest, for 3. An empty IN
        // list matches nothing and raises no error.
        assertEquals(3, em.createQuery(CGPGroupChatMember.class).where("role").in(new Object[]{"participant", "visitor"}).loadCount());
        assertEquals(0, em.createQuery(CGPGroupChatMember.class).where("role").in(new Object[0]).loadCount());
        // criteria before an AND are taken together: (A OR B) AND C
        assertEquals(1, em.createQuery(CGPGroupChatMember.class).where("role").isEqualTo("moderator").or("role").isEqualTo("participant")
                .and("chat").isEqualTo("hall@conf").loadCount());
        // order and limit
        List<CGPGroupChatMember> ordered = em.createQuery(CGPGroupChatMember.class).orderBy("chat", "DESC").orderBy("clientId", "ASC").limit(2).load();
        assertEquals(2, ordered.size());
        assertEquals("Nick", ordered.get(0).getClientId());
        assertEquals("ann", ordered.get(1).getClientId());

        assertEquals(2, em.createQuery(CGPGroupChatMember.class).where("id").isEqualTo("me@x.com").update("role", "none", "chat", "gone"));
        assertEquals(2, em.createQuery(CGPGroupChatMember.class).where("chat").isEqualTo("gone").where("role").isEqualTo("none").loadCount());
        // ann and guest are the rows whose chat is not gone; deleting them leaves the two updated
        // rows.
        assertEquals(2, em.createQuery(CGPGroupChatMember.class).where("chat").isNotEqualTo("gone").delete());
        assertEquals(2, em.findAll(CGPGroupChatMember.class).size());
        try {
            // where already rejects a name that is a column but no field, before the query runs.
            em.createQuery(CGPGroupChatMember.class).where("CGP_ROLE");
            fail("column names are not field names");
        } catch (MojormException expected) {
        }
    }

    @Test
    public void generatedKeysAreNotReused() {
        CGPXMPPExternal a = em.create(new CGPXMPPExternal("jabber.org"));
        assertTrue(a.getPk() > 0);
        // delete reports whether a row went away: true the first time, false once the row is
        // already gone.
        assertTrue(em.delete(a));
        assertFalse(em.delete(a));
        CGPXMPPExternal b = em.create(new CGPXMPPExternal("jabber.org"));
        // b gets a larger key than the deleted a, so a freed key is not handed out again.
        assertTrue(b.getPk() > a.getPk());
        b.setAddress("xmpp.org");
        em.save(b);
        // save rewrote b's row in place: it is the only row, and it carries the new address.
        assertEquals("xmpp.org", em.findAll(CGPXMPPExternal.class).get(0).getAddress());
    }

    /**
     * Mixes primitive and wrapper field types; share is never set in the test below.
     */
    @Entity(table = "T_READINGS")
    public static class Reading {
        @Id @Column(name = "ID") long pk;
        @Column(name = "COUNT") Long count;
        @Column(name = "RATE") double rate;
        @Column(name = "SHARE") Float share;
        @Column(name = "SEEN") Boolean seen;

        public Reading() {
        }
    }

    @Test
    public void wrapperAndFloatingPointFieldsLoadBack() {
        Reading stored = new Reading();
        stored.count = 5L;
        stored.rate = 0.25;
        stored.seen = true;
        em.create(stored);
        Reading loaded = em.findAll(Reading.class).get(0);
        // The wrapper Long and Boolean come back as set and the unset Float share comes back as
        // null. 0.25 is a binary fraction, so it returns exactly and a zero delta is enough.
        assertEquals(Long.valueOf(5), loaded.count);
        assertEquals(0.25, loaded.rate, 0);
        assertNull(loaded.share);
        assertEquals(Boolean.TRUE, loaded.seen);
    }

    /**
     * title and body carry the same index name, so one composite index is made over both columns
     * in declaration order, as checked below. title is full-text indexed under its own field name,
     * while body and tags give no field name.
     */
    @Entity(table = "T_NOTES", fulltextSupport = true)
    public static class Note {
        @Id @Column(name = "ID") long pk;
        @Column(name = "TITLE", unique = true, nullable = false) @Index(name = "IDX_T_NOTES") @FulltextIndexed(field = "title") String title;
        @Column(name = "BODY") @Index(name = "IDX_T_NOTES") @FulltextIndexed String body;
        @Column(name = "TAGS") @FulltextIndexed String tags;

        public Note() {
        }

        Note(String title, String body, String tags) {
            this.title = title;
            this.body = body;
            this.tags = tags;
        }
    }

    /**
     * A view over Note, named by its binary class name with $; its name field reads Note's title.
     */
    @View(entity = "com.quaranex.orm.EntityManagerTest$Note")
    public static class NoteTitle {
        @MappedField(name = "title") String name;
    }

    @Test
    public void schemaConstraintsAndFulltext() {
        Note hello = em.create(new Note("Hello", "Greetings", null));
        em.create(new Note("Bye", "farewell", "hello"));
        try {
            // A second Hello and a null title both fail inside create with SQLite's constraint
            // exception.
            em.create(new Note("Hello", "again", null));
            fail("title is unique");
        } catch (SQLiteConstraintException expected) {
        }
        try {
            em.create(new Note(null, "untitled", null));
            fail("title is not null");
        } catch (SQLiteConstraintException expected) {
        }
        // sqlite_master keeps the CREATE INDEX text, whose column list shows the order.
        Cursor cur = em.getDatabase().rawQuery("SELECT sql FROM sqlite_master WHERE name = 'IDX_T_NOTES'", null);
        assertTrue(cur.moveToFirst());
        assertTrue(cur.getString(0).endsWith("ON T_NOTES (TITLE, BODY)"));
        cur.close();

        FulltextQuery<NoteTitle> byTitle = new FulltextQuery<NoteTitle>(em, new EntityMetadata(Note.class), new ViewMetadata(NoteTitle.class));
        // The search on the title field ignores case and misses Bye, whose "hello" is only in
        // tags; the view returns just the title, in name.
        List<NoteTitle> found = byTitle.where("title", "HELLO").load();
        assertEquals(1, found.size());
        assertEquals("Hello", found.get(0).name);
        // "abstract" holds both body and tags
        FulltextQuery<Note> byAbstract = new FulltextQuery<Note>(em, new EntityMetadata(Note.class), null).where("hello");
        // At first only Bye matches, because Hello's body is Greetings.
        assertEquals("Bye", byAbstract.load().get(0).title);
        hello.body = "hello world";
        em.save(hello);
        // The full-text index follows save, so Hello's new body makes 2 matches, and the query
        // delete of Bye brings the count back to 1.
        assertEquals(2, byAbstract.loadCount());
        em.createQuery(Note.class).where("title").isEqualTo("Bye").delete();
        assertEquals(1, byAbstract.loadCount());
        assertEquals(hello.pk, byAbstract.load().get(0).pk);
    }
}
