package com.torronix.maven.common.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class Inputs {

    public final List<FileSet> fileSets = new ArrayList<>();

    public final List<Property> properties = new ArrayList<>();

    public final List<String> ignoredProperties = new ArrayList<>();

    /**
     * Without paths the mojo property of that name gives the files; normalization is a normalizer
     * id and stays null until set.
     */
    public static class FileSet {

        public String name;

        public final List<Object> paths = new ArrayList<>();

        public final List<String> includes = new ArrayList<>();

        public final List<String> excludes = new ArrayList<>();

        public String includesProperty;

        public String excludesProperty;

        public String normalization;

    }

    /**
     * A null value declares the property as null.
     */
    public static class Property {

        public String name;

        public Object value;

    }

}
