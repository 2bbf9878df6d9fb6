package com.install4j.config.media;

import com.welneria.xsdgen.api.XsdDoc;

/**
 * Implemented by Unix media sets that can require a 64-bit JVM.
 */
public interface Require64BitVmAware {
    /**
     * Shared default for every implementer's require64BitVm field and for its write call.
     */
    boolean DEFAULT_FLAG = false;

    @XsdDoc("When true, the installer refuses to run on 32-bit Unix/Linux JREs.")
    String REQUIRE_64_BIT_VM_KEY = "require64BitVm";

    boolean isRequire64BitVm();

    void setRequire64BitVm(boolean require64BitVm);

}
