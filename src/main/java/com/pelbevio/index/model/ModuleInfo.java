/*
 * Holds one module name, set in the constructor and read back through its getter.
 */
package com.pelbevio.index.model;

/**
 * 各模块的模块名
 */
public class ModuleInfo {
    String moduleName;//模块名
    public ModuleInfo(String moduleName){
        this.moduleName=moduleName;
    }
    public String getModuleName(){
        return moduleName;
    }
}
