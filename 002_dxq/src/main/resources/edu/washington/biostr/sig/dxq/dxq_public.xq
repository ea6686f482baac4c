module namespace dxq = "http://sig.biostr.washington.edu/dxq/";
