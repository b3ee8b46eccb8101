var testExtLoaded = true;
