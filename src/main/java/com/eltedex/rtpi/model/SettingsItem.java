/*
 * Value holder for one settings entry; title carries no annotation, while id, link and email are
 * marked nullable and may be absent.
 */
package com.eltedex.rtpi.model;

import android.support.annotation.Nullable;

public class SettingsItem {
    @Nullable
    public String id;
    public String title;
    @Nullable
    public String link;
    @Nullable
    public String email;

    public SettingsItem(@Nullable String id, String title, @Nullable String link, @Nullable String email) {
        this.id = id;
        this.title = title;
        this.link = link;
        this.email = email;
    }
}
