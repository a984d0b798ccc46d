package com.quaranex.orm;

import android.content.Context;

/**
 * Gives the one EntityManager shared by the whole application
 */
public class EntityManagerFactory {

    private static Context application;

    private static EntityManager entityManager;

    /**
     * @param ctx - any Android context of the application
     * @return the application's EntityManager
     */
    public static synchronized EntityManager getEntityManager(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (entityManager == null || application != app) {
            application = app;
            entityManager = new EntityManager(app);
        }
        return entityManager;
    }
}
