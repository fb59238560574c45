/*
 * Describes a FIDO2 extension by name, specification, version and two bit masks: one of APIs
 * (registration 1, authentication 2) and one of components (client 1, platform authenticator 2,
 * roaming authenticator 4). The constructor derives a fixed identifier from these fields, and
 * toString also returns it. The isApplicable methods test bits of the masks. The three shared
 * constants are instances built the same way.
 */
package com.huawei.hms.support.api.fido.fido2;

import java.util.Locale;

public final class Fido2Extension {
    public static final int API_AUTHENTICATION = 2;
    public static final int API_REGISTRATION = 1;
    public static final int COMPONENT_CLIENT = 1;
    public static final int COMPONENT_PLATFORM_AUTHENTICATOR = 2;
    public static final int COMPONENT_ROAMING_AUTHENTICATOR = 4;
    public static final int SPEC_HMS = 1;
    public static final int SPEC_W3C_WEBAUTHN = 0;
    public static final Fido2Extension HMS_RA_C_PACL_01 = new Fido2Extension("pacl", 1, 3, 1, 1);
    public static final Fido2Extension HMS_R_PA_CIBBE_01 = new Fido2Extension("cibbe", 1, 1, 2, 1);
    public static final Fido2Extension W3C_WEBAUTHN_UVI = new Fido2Extension("uvi", 0, 3, 6, 0);
    public final int apis;
    public final int components;
    public final String identifier;
    public final String name;
    public final int specification;
    public final int version;

    /**
     * The identifier is computed last because initIdentifier reads every other field. Since all
     * fields are final, it never needs recomputing.
     */
    public Fido2Extension(String name, int specification, int apis, int components, int version) {
        this.name = name;
        this.specification = specification;
        this.apis = apis;
        this.components = components;
        this.version = version;
        this.identifier = initIdentifier();
    }

    /**
     * Yields "r", "a", "ra" or "" from the API mask, so apis 3 gives "ra".
     */
    private String apiName() {
        String result;
        if (isApplicableApi(API_REGISTRATION)) {
            result = "r";
        } else {
            result = "";
        }
        if (isApplicableApi(API_AUTHENTICATION)) {
            return result + "a";
        }
        return result;
    }

    /**
     * Client adds 'c'. Platform alone adds "pa", roaming alone adds "ra", and both together add
     * just 'a'. Components 1 gives "c", 2 gives "pa" and 7 gives "ca".
     */
    private String compName() {
        StringBuilder sb = new StringBuilder();
        if (isApplicableComponent(COMPONENT_CLIENT)) {
            sb.append('c');
        }
        boolean platform = isApplicableComponent(COMPONENT_PLATFORM_AUTHENTICATOR);
        boolean roaming = isApplicableComponent(COMPONENT_ROAMING_AUTHENTICATOR);
        if (platform) {
            sb.append((Object) (roaming ? 'a' : "pa"));
        } else if (roaming) {
            sb.append("ra");
        }
        return sb.toString();
    }

    /**
     * W3C extensions are identified by their bare name. Others join spec, APIs, components, name
     * and a two-digit version, so HMS_RA_C_PACL_01 gives "hms_ra_c_pacl_01", HMS_R_PA_CIBBE_01
     * gives "hms_r_pa_cibbe_01", and a version of 123 would print in full.
     */
    private String initIdentifier() {
        if (this.specification == SPEC_W3C_WEBAUTHN) {
            return this.name;
        }
        return String.format(Locale.ENGLISH, "%s_%s_%s_%s_%02d", specName(), apiName(), compName(), this.name, Integer.valueOf(this.version));
    }

    private String specName() {
        int spec = this.specification;
        return spec != SPEC_W3C_WEBAUTHN ? spec != SPEC_HMS ? "undefined" : "hms" : "w3c-webauthn";
    }

    public int getApis() {
        return this.apis;
    }

    public int getComponents() {
        return this.components;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getName() {
        return this.name;
    }

    public int getSpecification() {
        return this.specification;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * This tests bits, so a mask of 3 asks whether either API applies.
     */
    public boolean isApplicableApi(int i) {
        return (i & this.apis) != 0;
    }

    public boolean isApplicableComponent(int i) {
        return (i & this.components) != 0;
    }

    @Override
    public String toString() {
        return this.identifier;
    }
}
