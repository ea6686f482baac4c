module namespace conv = "http://sig.biostr.washington.edu/dxq/conv/";
