var testExtLoaded = true;

