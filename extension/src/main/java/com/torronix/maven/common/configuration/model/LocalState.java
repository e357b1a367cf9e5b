package com.torronix.maven.common.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class LocalState {

    public final List<FileSet> fileSets = new ArrayList<>();

    /**
     * Without paths the mojo property of that name gives the files.
     */
    public static class FileSet {

        public String name;

        public final List<Object> paths = new ArrayList<>();

    }

}
