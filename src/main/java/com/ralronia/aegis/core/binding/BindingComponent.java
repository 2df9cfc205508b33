package com.ralronia.aegis.core.binding;

public interface BindingComponent {}
