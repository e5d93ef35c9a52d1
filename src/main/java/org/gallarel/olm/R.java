package org.gallarel.olm;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int git_olm_revision = 2131820714;
        public static int git_olm_revision_date = 2131820715;
        public static int git_olm_revision_unix_date = 2131820716;
    }
}
